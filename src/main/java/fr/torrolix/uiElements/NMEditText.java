/*
 * Wraps an EditText in an inflated layout with an icon, a spacer and an error label, configured
 * from XML attributes. Every constructor calls init before setAttributes, because the attributes
 * are applied to the views init looks up. The context-only constructor skips setAttributes,
 * leaving hint, input type and icon as in the layout and baseColor at 0. showError and hideError
 * switch the error look by fading the label and recolouring the field.
 */
package fr.torrolix.uiElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fr.torrolix.R;
import fr.torrolix.helpers.Helper;

public class NMEditText extends FrameLayout {

    private ImageView ivIcon;
    private View space;
    private TextView tvError;
    private EditText et;
    /**
     * Icon tint read from nmColor, defaulting to colorAccent; hideError reapplies it after an
     * error.
     */
    private int baseColor;

    public NMEditText(@NonNull Context context) {
        super(context);
        init();
    }

    public NMEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttributes(attrs);
    }

    public NMEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setAttributes(attrs);
    }

    public NMEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        setAttributes(attrs);
    }

    private void setAttributes(AttributeSet attrs) {
        TypedArray typedArray;
        typedArray = this.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.NMEditText, 0, 0);

        try {
            baseColor = typedArray.getColor(R.styleable.NMEditText_nmColor, getResources().getColor(R.color.colorAccent));
            int iconDisplayMode = typedArray.getInt(R.styleable.NMEditText_nmIconDisplay, View.INVISIBLE);
            int icon = typedArray.getResourceId(R.styleable.NMEditText_nmIcon, -1);

            // -1 marks a missing nmIcon: a given icon is tinted and keeps its layout visibility,
            // while without one the icon and spacer both take nmIconDisplay, INVISIBLE by default,
            // so GONE collapses the gap as well.
            if(icon != -1){
                Helper.setImageResource(getContext(), ivIcon, icon);
                Helper.setColorFilter(ivIcon, baseColor);
            }else{
                ivIcon.setVisibility(iconDisplayMode);
                space.setVisibility(iconDisplayMode);
            }

            et.setHint(typedArray.getResourceId(R.styleable.NMEditText_nmHint, R.string.empty));
            et.setImeOptions(typedArray.getInt(R.styleable.NMEditText_nmImeOptions, EditorInfo.IME_ACTION_NEXT));
            et.setImeActionLabel("", typedArray.getResourceId(R.styleable.NMEditText_nmImeAction, -1));
            int inputType = typedArray.getInt(R.styleable.NMEditText_nmInputType, EditorInfo.TYPE_CLASS_TEXT);
            // The password variation alone carries no input class, so TYPE_CLASS_TEXT is OR-ed in:
            // 0x80 | 0x01 gives 0x81, a text password field; any other value is used as given.
            if(inputType == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD){
                et.setInputType(EditorInfo.TYPE_CLASS_TEXT | inputType);
            }else{
                et.setInputType(inputType);
            }
        } finally {
            typedArray.recycle();
        }
    }

    private void init(){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.nm_edittext, this, false);
        ivIcon = v.findViewById(R.id.iv_nmet_icon);
        space = v.findViewById(R.id.space_nmet);
        tvError = v.findViewById(R.id.tv_nmet_error);
        et = v.findViewById(R.id.et_nmet);
        addView(v);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener){
        et.setOnEditorActionListener(onEditorActionListener);
    }

    public void addTextChangedListener(TextWatcher textWatcher){
        et.addTextChangedListener(textWatcher);
    }

    public void setText(String text){
        et.setText(text);
    }

    public String getText(){
        return et.getText().toString();
    }

    public void setColor(int color){
        // SRC_ATOP paints the colour over the background drawable only where it is already drawn,
        // keeping its shape.
        et.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void showError(int error){
        tvError.setText(error);
        tvError.animate().alpha(1).setDuration(300).start();
        setColor(getResources().getColor(R.color.error_color));
        // The text colour changes only when there is text; the background tint switches to
        // error_color either way.
        if(et.getText().length() > 0){
            et.setTextColor(getResources().getColor(R.color.error_color));
        }
    }

    public void hideError(){
        tvError.animate().alpha(0).setDuration(300).start();
        // Resets background and text to white and re-tints the icon with baseColor.
        setColor(Color.WHITE);
        Helper.setColorFilter(ivIcon, baseColor);
        et.setTextColor(Color.WHITE);
    }
}
