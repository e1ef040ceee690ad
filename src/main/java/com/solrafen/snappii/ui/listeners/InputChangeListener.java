/*
 * Marks a required text field or button with a highlighted border while it is empty, and restores
 * the platform default background once it has text.
 */
package com.solrafen.snappii.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.solrafen.snappii.R;

public class InputChangeListener implements TextWatcher {

    private TextView textView;

    public InputChangeListener(TextView textView) {
        this.textView = textView;
        // The border is applied at construction, so the view starts marked even if it already
        // holds text, until the first text change.
        textView.setBackgroundDrawable(textView.getResources()
                .getDrawable(R.drawable.border_required_field));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the view's current text rather than s. Buttons get the default button background
        // and other views the default edit-text one.
        if (textView.getText().length() > 0) {
            if (textView instanceof Button) {
                textView.setBackgroundDrawable(textView.getContext()
                        .getResources().getDrawable(android.R.drawable.btn_default));
            } else {
                textView.setBackgroundDrawable(textView.getContext()
                        .getResources().getDrawable(android.R.drawable.edit_text));
            }
        } else {
            textView.setBackgroundDrawable(textView.getContext()
                    .getResources().getDrawable(R.drawable.border_required_field));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
