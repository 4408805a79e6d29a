/*
 * Colors a span of text in the app's current theme color and opens LoginActivity when the span is
 * tapped inside a TextView.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.LoginActivity;

public class LoginSpan extends ClickableSpan{

    private Context context;

    public LoginSpan(Context context) {
        this.context = context;
    }

    /**
     * super is not called, so the default link color and underline are not applied.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // getPrimaryColor() returns a color resource id, which is compared here against known ids.
        // A value of 0 falls back to colorPrimary, and an unknown id leaves the paint color as it
        // was.
        int primaryColor = AppContext.getInstance().getPrimaryColor();
        if (primaryColor != 0) {
            if (primaryColor == R.color.colorPrimary || primaryColor == 0) {
                //蓝色
                ds.setColor(context.getResources().getColor(R.color.colorPrimary));
            } else if (primaryColor == R.color.yellow) {
                //黄色
                ds.setColor(context.getResources().getColor(R.color.yellow));
            } else if (primaryColor == R.color.pink) {
                //粉色
                ds.setColor(context.getResources().getColor(R.color.pink));
            } else if (primaryColor == R.color.orange) {
                //橙色
                ds.setColor(context.getResources().getColor(R.color.orange));
            } else if (primaryColor == R.color.green) {
                //绿色
                ds.setColor(context.getResources().getColor(R.color.green));
            }
        } else {
            //蓝色
            ds.setColor(context.getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onClick(View widget) {
        // Only clicks delivered by a TextView start the login screen.
        if (widget instanceof TextView) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        }
    }
}
