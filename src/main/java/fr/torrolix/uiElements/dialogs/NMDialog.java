/*
 * Shows a blurred-background alert with an optional icon, title, text and up to two buttons.
 * Static factories pack resource ids or strings into the fragment arguments, with -1 meaning
 * absent, and showDialog attaches the caller's listener before showing under one shared tag.
 * onCreate unpacks the arguments into fields, onCreateDialog builds the views from them, and
 * onStart, once the window exists, makes it transparent and centred and resizes the content's
 * ancestors. A button click dismisses the dialog and then forwards to the listener.
 */
package fr.torrolix.uiElements.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fr.torrolix.R;
import fr.tvbarthel.lib.blurdialogfragment.SupportBlurDialogFragment;

public class NMDialog extends SupportBlurDialogFragment {

    /**
     * Tag every dialog shown through show is registered under, so a new one can find and dismiss
     * the previous one.
     */
    public static final String TAG = "NMDialog";
    public static final String TITLE_KEY = "title";
    public static final String TEXT_KEY = "text";
    public static final String POSITIVE_KEY = "positive";
    public static final String NEGATIVE_KEY = "negative";
    public static final String IMAGE_KEY = "image";
    /**
     * Saved-state flag recording whether a listener was set at the time the state was saved.
     */
    private static final String LISTENER_KEY = "listener";

    // region private attributes
    private int title = -1;
    /**
     * Title and text come either as a resource id or as a string; the string fields are read only
     * when the matching id is -1.
     */
    private String titleString = "";
    private int text = -1;
    private String textString = "";
    /**
     * Button label and icon resource ids; -1 hides the icon and leaves that button untouched by
     * onCreateDialog.
     */
    private int positive = -1;
    private int negative = -1;
    private int image = -1;
    /**
     * Inflated content, kept so onStart can walk up from it once the window is attached.
     */
    private View rootView;
    /**
     * Assigned in onCreateDialog, so both are null before the dialog is created.
     */
    public TextView tvPositive;
    public TextView tvNegative;
    /**
     * Not stored in the arguments, so it is lost when the fragment is recreated.
     */
    public NMDialogListener listener;
    // endregion

    // region listener
    public interface NMDialogListener {
        void onPositive();

        void onNegative();
    }

    public void setListener(NMDialogListener listener) {
        this.listener = listener;
    }
    // endregion

    // region show dialog
    public static void showDialog(FragmentManager fragmentManager, int title, String text, int positive, int negative, int image, @Nullable NMDialogListener listener) {
        // Each showDialog builds the dialog, sets the listener (null is allowed; clicks then only
        // dismiss) and shows it in place of any dialog under TAG.
        NMDialog dialog = NMDialog.getInstance(title, text, positive, negative, image);
        dialog.setListener(listener);
        NMDialog.show(fragmentManager, dialog);
    }

    public static void showDialog(FragmentManager fragmentManager, int title, int text, int positive, int negative, int image, @Nullable NMDialogListener listener) {
        NMDialog dialog = NMDialog.getInstance(title, text, positive, negative, image);
        dialog.setListener(listener);
        NMDialog.show(fragmentManager, dialog);
    }

    public static void showDialog(FragmentManager fragmentManager, String title, String text, int positive, int negative, @Nullable NMDialogListener listener) {
        NMDialog dialog = NMDialog.getInstance(title, text, positive, negative);
        dialog.setListener(listener);
        NMDialog.show(fragmentManager, dialog);
    }

    public static void showDialog(FragmentManager fragmentManager, int title, int text, int positive, int negative, @Nullable NMDialogListener listener) {
        NMDialog dialog = NMDialog.getInstance(title, text, positive, negative);
        dialog.setListener(listener);
        NMDialog.show(fragmentManager, dialog);
    }

    /**
     * Dismisses whatever DialogFragment is registered under TAG first, so a dialog shown this way
     * replaces the previous one instead of stacking on it.
     */
    private static void show(FragmentManager fragmentManager, NMDialog dialog) {
        // Any exception, such as showing after the activity has saved its state, is printed and
        // swallowed, and no dialog is shown.
        try {
            Fragment fragment = fragmentManager.findFragmentByTag(NMDialog.TAG);
            if (fragment != null && fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }

            dialog.show(fragmentManager, NMDialog.TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region construction
    public static NMDialog getInstance(int title, int image) {
        // Title and icon only; text and both button keys stay absent and read back as -1 in
        // onCreate.
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putInt(IMAGE_KEY, image);
        dialog.setArguments(args);
        return dialog;
    }

    public static NMDialog getInstance(int title, int text, int positive, int negative, int image) {
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putInt(TEXT_KEY, text);
        args.putInt(POSITIVE_KEY, positive);
        args.putInt(NEGATIVE_KEY, negative);
        args.putInt(IMAGE_KEY, image);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Without an icon key the image reads back as -1 and the icon is hidden.
     */
    public static NMDialog getInstance(int title, int text, int positive, int negative) {
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putInt(TEXT_KEY, text);
        args.putInt(POSITIVE_KEY, positive);
        args.putInt(NEGATIVE_KEY, negative);
        dialog.setArguments(args);
        return dialog;
    }

    public static NMDialog getInstance(int title, String text, int positive, int negative) {
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        // A String under TEXT_KEY makes getInt in onCreate return its -1 default, which routes the
        // text to the string branch; string titles work the same way.
        args.putString(TEXT_KEY, text);
        args.putInt(POSITIVE_KEY, positive);
        args.putInt(NEGATIVE_KEY, negative);
        dialog.setArguments(args);
        return dialog;
    }

    public static NMDialog getInstance(String title, String text, int positive, int negative) {
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(TEXT_KEY, text);
        args.putInt(POSITIVE_KEY, positive);
        args.putInt(NEGATIVE_KEY, negative);
        dialog.setArguments(args);
        return dialog;
    }

    public static NMDialog getInstance(int title, String text, int positive, int negative, int image) {
        NMDialog dialog = new NMDialog();

        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, title);
        args.putString(TEXT_KEY, text);
        args.putInt(POSITIVE_KEY, positive);
        args.putInt(NEGATIVE_KEY, negative);
        args.putInt(IMAGE_KEY, image);
        dialog.setArguments(args);
        return dialog;
    }
    // endregion construction

    // region

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on arguments set by a getInstance factory; each missing key falls back to -1.
        Bundle bundle = getArguments();
        title = bundle.getInt(TITLE_KEY, -1);
        text = bundle.getInt(TEXT_KEY, -1);
        positive = bundle.getInt(POSITIVE_KEY, -1);
        negative = bundle.getInt(NEGATIVE_KEY, -1);
        image = bundle.getInt(IMAGE_KEY, -1);

        // With neither an id nor a string, the empty string remains, which hides the view later.
        if (title == -1) {
            titleString = bundle.getString(TITLE_KEY, "");
        }
        if (text == -1) {
            textString = bundle.getString(TEXT_KEY, "");
        }

        // The caller's listener cannot be saved: a dialog restored without it (after a rotation)
        // would close without answering, so it is dismissed instead.
        if (savedInstanceState != null && savedInstanceState.getBoolean(LISTENER_KEY) && listener == null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only whether a listener existed is saved; onCreate compares this with the fresh, null
        // listener.
        outState.putBoolean(LISTENER_KEY, listener != null);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with no parent because the builder's dialog becomes its parent through setView.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NMDialog);
        rootView = getActivity().getLayoutInflater().inflate(R.layout.nm_dialog, null);

        ImageView ivIcon = rootView.findViewById(R.id.iv_nm_dialog);
        if (image != -1) {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(image);
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        // A resource title wins over a string title; with neither, the title view is hidden rather
        // than left empty, and the text below follows the same order.
        if (title != -1) {
            ((TextView) rootView.findViewById(R.id.tv_nm_dialog_title)).setText(title);
        } else if (!titleString.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_nm_dialog_title)).setText(titleString);
        } else {
            rootView.findViewById(R.id.tv_nm_dialog_title).setVisibility(View.GONE);
        }

        if (text != -1) {
            ((TextView) rootView.findViewById(R.id.tv_nm_dialog_text)).setText(text);
        } else if (!textString.isEmpty()) {
            ((TextView) rootView.findViewById(R.id.tv_nm_dialog_text)).setText(textString);
        } else {
            rootView.findViewById(R.id.tv_nm_dialog_text).setVisibility(View.GONE);
        }

        builder.setView(rootView);

        tvPositive = rootView.findViewById(R.id.btn_nm_dialog_positive);
        tvNegative = rootView.findViewById(R.id.btn_nm_dialog_negative);

        // A button with no label keeps the visibility its layout declares and gets no click
        // handler.
        if (positive != -1) {
            tvPositive.setVisibility(View.VISIBLE);
            tvPositive.setText(positive);
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then notifies; with no listener the click only closes the
                    // dialog.
                    dismiss();
                    if (listener != null) {
                        listener.onPositive();
                    }

                }
            });
        }

        if (negative != -1) {
            tvNegative.setVisibility(View.VISIBLE);
            tvNegative.setText(negative);
            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }

        // The spacer is kept only when both buttons are visible; if either is gone it is removed
        // as well.
        if (tvPositive.getVisibility() == View.GONE || tvNegative.getVisibility() == View.GONE) {
            rootView.findViewById(R.id.space_nm_dialog).setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart(), which shows the dialog; only then does rootView have window
        // ancestors to resize.
        getDialog().setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the layout's own background drawn over the
        // blur.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        forceWrapContent(rootView);
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Walks from the given view up through each ancestor that is a View, giving each the
     * dialog_width dimension as width and WRAP_CONTENT as height. The walk ends at a null parent
     * or at one that is not a View, such as the window's view root, where the failed cast breaks
     * out. The last View reached then gets requestLayout so the new sizes apply. The parameter
     * shadows the rootView field, which stays unchanged.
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
                parentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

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
        // Each blur hook returns true, turning on dimming, RenderScript blurring and action bar
        // blurring in the blur dialog base class.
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
