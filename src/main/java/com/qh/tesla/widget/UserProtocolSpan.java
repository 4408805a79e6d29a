/*
 * A clickable text span that colors its text to match the app's current theme color and opens
 * UserProtocol when tapped, using the context passed to the constructor.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.UserProtocol;

/**
 * Description: 用户协议ClickableSpan
 */

public class UserProtocolSpan extends ClickableSpan {

    private Context context;

    public UserProtocolSpan(Context context) {
        this.context = context;
    }


    @Override
    public void updateDrawState(TextPaint ds) {//重写updateDrawState方法

        //按主题色修改文字颜色
        int id=AppContext.getInstance().getPrimaryColor();
        // An id of zero falls back to colorPrimary; known theme ids map to the matching color
        // resource, and any other id leaves the paint color as it was. super.updateDrawState is
        // not called, so the default link color and underline are not applied.
        if(id == 0){
            ds.setColor(context.getResources().getColor(R.color.colorPrimary));
        }else{
            switch (id) {
                case R.color.colorPrimary:
                case 0:
                    ds.setColor(context.getResources().getColor(R.color.colorPrimary));
                    break;
                case R.color.yellow:
                    ds.setColor(context.getResources().getColor(R.color.yellow));
                    break;
                case R.color.pink:
                    ds.setColor(context.getResources().getColor(R.color.pink));
                    break;
                case R.color.orange:
                    ds.setColor(context.getResources().getColor(R.color.orange));
                    break;
                case R.color.green:
                    ds.setColor(context.getResources().getColor(R.color.green));
                    break;
                default:
                    break;
            }
        }
    }

    //设置点击事件
    @Override
    public void onClick(View widget) {
        // Starts the screen through the constructor's context, with no extras or flags on the
        // Intent.
        Intent it = new Intent(context, UserProtocol.class);
        context.startActivity(it);
    }
}
