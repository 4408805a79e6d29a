/*
 * A LinearLayout that, once inflated, takes the first EditText among its direct children and
 * attaches a watcher passing the full text to the listener after each change. The listener may be
 * set before or after inflation, because the watcher reads the field only when the text changes.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qh.tesla.util.SimpleTextWatcher;

/**
 * Search box: wraps the EditText placed inside it in the layout and reports every change of the
 * text.
 */
public class SearchView extends LinearLayout {

    /**
     * Set in onFinishInflate; the layout must place an EditText directly inside this view, as
     * nested ones are not searched.
     */
    private EditText inputEdit;
    private InputChangeListener listener;

    public interface InputChangeListener {
        void onInputChanged(String inputText);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inputEdit == null test ends the loop at the first EditText found.
        for (int i = 0; i < getChildCount() && inputEdit == null; i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                inputEdit = (EditText) child;
            }
        }
        inputEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Setting the text from code also fires the watcher; with no listener set the
                // change is dropped.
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
