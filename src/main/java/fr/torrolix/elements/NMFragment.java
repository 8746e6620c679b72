/*
 * Base fragment that passes its activity to Helper.handleConfig on creation and disposes, on
 * detach, the subscriptions subclasses add to disposables.
 */
package fr.torrolix.elements;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.torrolix.helpers.Helper;

import io.reactivex.disposables.CompositeDisposable;

public class NMFragment extends Fragment {
    public CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helper.handleConfig(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        disposables.dispose();
    }
}
