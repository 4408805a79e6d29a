/*
 * Shows a centered confirmation dialog, half the screen wide, that neither the back key nor
 * outside touches can close. Each of its two buttons dismisses the dialog and then calls onConfirm
 * or onCancel on the listener, if one is set. The caller shows the dialog through getDialog().
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.qh.tesla.R;

public class SelectorDialog {

    protected Context context;
    public View view;
    private Dialog dialog;
    private SelectorListener listener;

    public SelectorDialog(Context context) {

        this.context = context;
        this.view = LayoutInflater.from(context).inflate(R.layout.count_down_selector, null);
        this.dialog = new Dialog(context);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
        this.dialog.setContentView(this.view);
        //确定按钮
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed whether or not a listener has been set.
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        //取消按钮
        view.findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        //设置dialog属性
        WindowManager.LayoutParams p = this.dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.dimAmount = 0.5f;
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The width is half the screen in pixels, e.g. 720 gives 360, and the height wraps the
        // content.
        p.width = (screenWidth / 2);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;// 设置高度
        dialog.getWindow().setAttributes(p);
    }

    /**
     * The listener may be set any time before a tap, since the buttons read the field when
     * clicked.
     */
    public void setOnSelectorListener(SelectorListener listener) {
        this.listener = listener;
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Exactly one of these methods runs per tap, after the dialog is dismissed.
     */
    public interface SelectorListener {
        void onCancel();

        void onConfirm();
    }
}
