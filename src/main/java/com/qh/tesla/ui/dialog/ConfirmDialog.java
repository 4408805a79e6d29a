/*
 * Builds a confirmation dialog entirely in code: a white vertical panel holding a centred title
 * and, under it, a horizontal bar that buttons are appended to. The three button setters resolve
 * their text and pass it to addButton, which creates an equal-width cell in that bar. Each call
 * adds a new button rather than replacing an earlier one, so calling setPositiveButton twice gives
 * two positive buttons.
 */
package com.qh.tesla.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title and one or two buttons. A button without listener just closes the dialog; a listener
 * receives the dialog and closes it itself. The negative button sits left of the positive one.
 */
public class ConfirmDialog extends Dialog {

    private final TextView titleView;
    private final LinearLayout buttonBar;

    public ConfirmDialog(Context context) {
        super(context);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // dp() works here because super(context) has already set the context it reads.
        root.setMinimumWidth(dp(280));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dp(16), dp(24), dp(16), dp(24));
        root.addView(titleView);
        buttonBar = new LinearLayout(context);
        root.addView(buttonBar);
        setContentView(root);
    }

    /**
     * The window title feature is removed in the constructor, so both setTitle overloads write
     * into the title view instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        addButton(getContext().getString(textRes), listener, BUTTON_POSITIVE);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        addButton(getContext().getString(textRes), listener, BUTTON_NEGATIVE);
    }

    /**
     * The single button of a notice ("我知道了").
     */
    public void setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        addButton(text, listener, BUTTON_POSITIVE);
    }

    private void addButton(String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Positive buttons are blue; negative buttons and any other value of which are gray.
        button.setTextColor(which == BUTTON_POSITIVE ? Color.rgb(0x21, 0x96, 0xF3) : Color.GRAY);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp(12), 0, dp(12));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener gets this dialog and the BUTTON_* constant, and the dialog
                    // stays open unless the listener dismisses it.
                    listener.onClick(ConfirmDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
        // A width of 0 with weight 1 gives every button an equal share, so two buttons split the
        // bar in half.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (which == BUTTON_NEGATIVE) {
            // Index 0 puts the negative button first, whatever order the setters were called in.
            buttonBar.addView(button, 0, lp);
        } else {
            buttonBar.addView(button, lp);
        }
    }

    private int dp(int value) {
        // applyDimension returns a float and the cast truncates it, so 16dp at density 1.5 gives
        // 24 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }
}
