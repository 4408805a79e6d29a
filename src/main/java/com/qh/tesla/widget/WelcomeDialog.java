/*
 * Shows a full-screen welcome dialog that greets the user by the nickname kept in AppContext.
 * onCreateView drops the title bar and inflates the layout, and onStart styles and sizes the
 * window. Only the close icon dismisses it.
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;

public class WelcomeDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window exists by onStart, so the background, dim and offset are applied
        // here; y shifts the window 100 px from its gravity position.
        Window window = getDialog().getWindow();
        Drawable d = getResources().getDrawable(R.drawable.transparent_background);
        window.setBackgroundDrawable(d);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.6f;
        lp.y = 100;
        window.setAttributes(lp);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // size the dialog to the full screen
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // setLayout uses the display's pixel size, so the window matches the screen's width
            // and height.
            dialog.getWindow().setLayout(dm.widthPixels, dm.heightPixels);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must run before the window's content is set, which is why it is called
        // before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View parent = inflater.inflate(R.layout.empty_welcome, container);
        setupViews(parent);

        // Back and outside touches are ignored, leaving iv_pop_cancel as the only way to close it.
        setCancelable(false);
        return parent;
    }

    private void setupViews(View parent) {
        TextView tvWelcome = (TextView) parent.findViewById(R.id.tv_welcome);
        tvWelcome.setText(String.format("亲爱的“%s”欢迎回来", AppContext.getInstance().getNickname()));
        View ivCancel = parent.findViewById(R.id.iv_pop_cancel);

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
