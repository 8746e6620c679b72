// Stand-in for BlurDialogFragment (not served here): an androidx DialogFragment that blurs the
// activity behind it with Blurry while it is started.
package fr.tvbarthel.lib.blurdialogfragment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import jp.wasabeef.blurry.Blurry;

public class SupportBlurDialogFragment extends DialogFragment {
    private ViewGroup blurred;
    private View blur;

    /** True keeps the window's usual dim over the blur. */
    protected boolean isDimmingEnable() {
        return false;
    }

    /** Kept for subclasses that choose; Blurry picks its own way to blur. */
    protected boolean isRenderScriptEnable() {
        return false;
    }

    /** True blurs the whole window, action bar included; false only the content. */
    protected boolean isActionBarBlurred() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isDimmingEnable() && getDialog() != null) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        Activity activity = getActivity();
        blurred = isActionBarBlurred() ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        Blurry.with(activity).radius(10).sampling(4).onto(blurred);
        // Blurry appends its blur view as the group's last child
        blur = blurred.getChildAt(blurred.getChildCount() - 1);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (blurred != null) {
            blurred.removeView(blur);
            blurred = null;
            blur = null;
        }
    }
}
