/*
 * Shows a blurred loading dialog that ignores touches outside it and has an optional message given
 * as a string resource id. The id travels in the fragment arguments, is read in onCreate and
 * applied in onCreateDialog. onStart then makes the window transparent and centred and resizes the
 * content's ancestors, giving them MATCH_PARENT height, unlike NMDialog.
 */
package fr.torrolix.uiElements.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import fr.torrolix.R;
import fr.tvbarthel.lib.blurdialogfragment.SupportBlurDialogFragment;

public class NMLoadingDialog extends SupportBlurDialogFragment {


    // region private attributes
    private static final String TEXT_KEY = "text";
    /**
     * -1 means no message id was given.
     */
    private int text = -1;

    private View rootView;
    // endregion

    // region construction
    public static NMLoadingDialog getInstance() {
        // Sets no arguments at all, which is why onCreate checks getArguments() for null.
        return new NMLoadingDialog();
    }

    public static NMLoadingDialog getInstance(int text) {
        NMLoadingDialog dialog = new NMLoadingDialog();

        Bundle args = new Bundle();
        args.putInt(TEXT_KEY, text);
        dialog.setArguments(args);
        return dialog;
    }
    // endregion construction

    // region

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            text = getArguments().getInt(TEXT_KEY, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.nm_loading_dialog, null);


        // With no id, the title view keeps the text from its layout.
        if (text != -1) {
            ((TextView) rootView.findViewById(R.id.tv_nm_dialog_title)).setText(text);
        }


        builder.setView(rootView);

        Dialog dialog = builder.create();
        // Set on the dialog here, while NMDialog sets the opposite in onStart.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart() has shown the dialog, so rootView already has window
        // ancestors to resize.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        forceWrapContent(rootView);
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Same upward walk as NMDialog.forceWrapContent, but each View ancestor is made dialog_width
     * wide and MATCH_PARENT tall. It stops at a null or non-View parent, then requests layout on
     * the topmost View.
     */
    protected void forceWrapContent(View rootView) {
        // Traverse up the tree until we reach dialog root
        do {
            ViewParent parent = rootView.getParent();
            if (parent != null) {
                View parentView;
                try {
                    parentView = (View) parent;
                } catch (ClassCastException e) {
                    break;
                }
                // Force resize for parent dialog
                parentView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
                parentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                rootView = parentView;
            }
        } while (rootView.getParent() != null);

        // Request layout for parent dialog with new measurements
        rootView.requestLayout();

    }
    // endregion

    // region blur parameters
    @Override
    protected boolean isDimmingEnable() {
        // All three blur hooks return true, as in NMDialog.
        return true;
    }

    @Override
    protected boolean isRenderScriptEnable() {
        return true;
    }

    @Override
    protected boolean isActionBarBlurred() {
        return true;
    }
    // endregion
}
