package com.qh.tesla.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Search box: wraps the EditText placed inside it in the layout (one of its own if there is none)
 * and reports every change of the text.
 */
public class SearchView extends LinearLayout {

    private EditText inputEdit;
    private InputChangeListener listener;

    public interface InputChangeListener {
        void onInputChanged(String inputText);
    }

    public SearchView(Context context) {
        super(context);
        setupInput();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupInput();
    }

    private void setupInput() {
        for (int i = 0; i < getChildCount() && inputEdit == null; i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                inputEdit = (EditText) child;
            }
        }
        if (inputEdit == null) {
            inputEdit = new EditText(getContext());
            inputEdit.setSingleLine(true);
            addView(inputEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onInputChanged(s.toString());
                }
            }
        });
    }

    public String getInputText() {
        return inputEdit.getText().toString();
    }

    public void setInputChangeListener(InputChangeListener listener) {
        this.listener = listener;
    }
}
