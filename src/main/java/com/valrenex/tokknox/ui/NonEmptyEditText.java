package com.valrenex.tokknox.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.valrenex.tokknox.R;

/**
 * A text field that must not be left blank.
 */
public class NonEmptyEditText extends AppCompatEditText {

    public NonEmptyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the trimmed text, or null after marking the field with an error when it is blank.
     */
    public String validate() {
        String text = getText().toString().trim();
        if (text.isEmpty()) {
            setError(getContext().getString(R.string.error_msg_field_required));
            requestFocus();
            return null;
        }
        setError(null);
        return text;
    }
}
