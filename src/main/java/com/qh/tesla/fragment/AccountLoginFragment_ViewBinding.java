/*
 * Connects an AccountLoginFragment to its inflated layout: the constructor looks up each view by
 * id and stores it in the matching public field, and unbind clears those fields again.
 * ButterKnife.bind in the fragment's onCreateView creates this object and returns it as the
 * Unbinder that onDestroy calls.
 */
package com.qh.tesla.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qh.tesla.R;

public class AccountLoginFragment_ViewBinding implements Unbinder {
    /**
     * The constructor sets this and unbind clears it, so null means the bindings were already
     * released.
     */
    private AccountLoginFragment target;

    @UiThread
    public AccountLoginFragment_ViewBinding(AccountLoginFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when an id is missing from the layout or its view has
        // another type, and the quoted field name goes into that error message. So a layout that
        // drops one of these ids fails at bind time.
        target.mAccountLayout = Utils.findRequiredViewAsType(source, R.id.rl_account, "field 'mAccountLayout'", RelativeLayout.class);
        target.mAccountView = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mAccountView'", EditText.class);
        target.mClearAccountView = Utils.findRequiredViewAsType(source, R.id.iv_clear_account, "field 'mClearAccountView'", ImageView.class);
        target.mPasswdLayout = Utils.findRequiredViewAsType(source, R.id.rl_passwd, "field 'mPasswdLayout'", RelativeLayout.class);
        target.mPasswdView = Utils.findRequiredViewAsType(source, R.id.et_passwd, "field 'mPasswdView'", EditText.class);
        target.mClearPasswdView = Utils.findRequiredViewAsType(source, R.id.iv_clear_passwd, "field 'mClearPasswdView'", ImageView.class);
        target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", Button.class);
        target.tvForgetPwd = Utils.findRequiredViewAsType(source, R.id.forget_pwd, "field 'tvForgetPwd'", TextView.class);
        target.checkboxLogin = Utils.findRequiredViewAsType(source, R.id.checkbox_login, "field 'checkboxLogin'", CheckBox.class);
        target.tv_yinsixieyi = Utils.findRequiredViewAsType(source, R.id.tv_yinsixieyi, "field 'tv_yinsixieyi'", TextView.class);
        target.tv_yonghuxieyi = Utils.findRequiredViewAsType(source, R.id.tv_yonghuxieyi, "field 'tv_yonghuxieyi'", TextView.class);
        target.phoneLogin = Utils.findRequiredViewAsType(source, R.id.phone_login, "field 'phoneLogin'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AccountLoginFragment target = this.target;
        // A second unbind call throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so this object stops holding the fragment.
        this.target = null;

        // Every view field the constructor set is nulled, so fragment code that runs after unbind
        // sees null views.
        target.mAccountLayout = null;
        target.mAccountView = null;
        target.mClearAccountView = null;
        target.mPasswdLayout = null;
        target.mPasswdView = null;
        target.mClearPasswdView = null;
        target.mBtnLogin = null;
        target.tvForgetPwd = null;
        target.checkboxLogin = null;
        target.tv_yinsixieyi = null;
        target.tv_yonghuxieyi = null;
        target.phoneLogin = null;
    }
}
