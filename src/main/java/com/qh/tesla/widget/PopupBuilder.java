/*
 * Builds a PopupWindow through the nested Builder. The caller supplies a content view, and build()
 * creates the window, applies the stored options and keeps the window for showAsDropDown and
 * dismiss, which do nothing before build. The int options use -1 to mean unset, and then the
 * PopupWindow keeps its own value.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupBuilder {


    private Context context;
    private int width, height;
    private boolean focusable = true;
    private View contentView;
    private boolean outsideTouchable = true;
    private int layoutResId = -1;
    private int animationStyle = -1;
    private boolean clippingEnabled = true;
    private boolean ignoreCheekPress = false;
    private int inputMethodMode = -1;
    private int softInputMode = -1;

    private PopupWindow.OnDismissListener dismissListener;
    private boolean touchable = true;
    private View.OnTouchListener touchListener;
    private PopupWindow popupWindow;

    /**
     * It is private, so instances come only from Builder.
     */
    private PopupBuilder(Context context) {
        this.context = context;

    }

    public PopupBuilder showAsDropDown(View anchor, int xoff, int yoff) {
        if (popupWindow != null) {
            popupWindow.showAsDropDown(anchor, xoff, yoff);
        }

        return this;
    }

    private void applyOptions(PopupWindow popupWindow) {
        popupWindow.setClippingEnabled(clippingEnabled);
        if (ignoreCheekPress) {
            popupWindow.setIgnoreCheekPress();
        }
        if (inputMethodMode != -1) {
            popupWindow.setInputMethodMode(inputMethodMode);
        }
        if (softInputMode != -1) {
            popupWindow.setSoftInputMode(softInputMode);
        }
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
        if (touchListener != null) {
            popupWindow.setTouchInterceptor(touchListener);
        }
        popupWindow.setTouchable(touchable);
    }

    /**
     * 建立 PopupWindow
     */
    private PopupWindow createPopupWindow() {
        // Without a set content view, layoutResId is still -1 here and no layout can be inflated,
        // so setContentView must come before build().
        if (contentView == null) {
            // inflate layout
            this.contentView = LayoutInflater.from(context).inflate(layoutResId, null);
        }
        // Both dimensions must be non-zero to be used; with their default of 0 the window wraps
        // its content.
        if (width != 0 && height != 0) {
            popupWindow = new PopupWindow(contentView, width, height);
        } else {
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // 应用指定动画效果
        if (animationStyle != -1) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        applyOptions(popupWindow);

        popupWindow.setFocusable(focusable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(outsideTouchable);
        // measure(0, 0) passes UNSPECIFIED specs, so width and height record the content's natural
        // size. The window itself was already created with WRAP_CONTENT.
        if (width == 0 || height == 0) {
            popupWindow.getContentView().measure(0, 0);
            width = popupWindow.getContentView().getMeasuredWidth();
            height = popupWindow.getContentView().getMeasuredHeight();
        }

        popupWindow.update();

        return popupWindow;
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public static class Builder {
        private PopupBuilder popup;

        public Builder(Context context) {
            popup = new PopupBuilder(context);
        }

        public Builder setContentView(View view) {
            this.popup.contentView = view;
            // Resetting layoutResId makes the given view take the place of any layout resource.
            this.popup.layoutResId = -1;
            return this;
        }

        public PopupBuilder build() {
            // Each build() creates a new window and replaces the one kept before.
            popup.createPopupWindow();
            return popup;
        }
    }
}
