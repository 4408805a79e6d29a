/*
 * Binds PhoneLoginFragment's twelve view fields to views looked up by id in a given root, and sets
 * them all back to null on unbind. The field set matches the fields the fragment marks with
 * BindView, and the fragment keeps the result as its Unbinder.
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

public class PhoneLoginFragment_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; null marks the bindings as cleared.
   */
  private PhoneLoginFragment target;

  @UiThread
  public PhoneLoginFragment_ViewBinding(PhoneLoginFragment target, View source) {
    this.target = target;

    target.mPhoneLayout = Utils.findRequiredViewAsType(source, R.id.rl_phone, "field 'mPhoneLayout'", RelativeLayout.class);
    target.mPhoneView = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhoneView'", EditText.class);
    target.mClearPhoneView = Utils.findRequiredViewAsType(source, R.id.iv_clear_phone, "field 'mClearPhoneView'", ImageView.class);
    target.mMsgCodeLayout = Utils.findRequiredViewAsType(source, R.id.rl_msg_code, "field 'mMsgCodeLayout'", RelativeLayout.class);
    target.mMsgCodeView = Utils.findRequiredViewAsType(source, R.id.et_msg_code, "field 'mMsgCodeView'", EditText.class);
    target.mGetCodeBtn = Utils.findRequiredViewAsType(source, R.id.code_bt_getcode, "field 'mGetCodeBtn'", TextView.class);
    target.mBtnLogin = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    target.mClearShortMsgView = Utils.findRequiredViewAsType(source, R.id.iv_clear_phone_code, "field 'mClearShortMsgView'", ImageView.class);
    target.mTvPwdLogin = Utils.findRequiredViewAsType(source, R.id.tv_pwd_login, "field 'mTvPwdLogin'", TextView.class);
    target.tvYinsixieyi = Utils.findRequiredViewAsType(source, R.id.tv_yinsixieyi, "", TextView.class);
    target.tv_yonghuxieyi = Utils.findRequiredViewAsType(source, R.id.tv_yonghuxieyi, "", TextView.class);
    target.checkboxLogin = Utils.findRequiredViewAsType(source, R.id.checkbox_login, "field 'checkboxLogin'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneLoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhoneLayout = null;
    target.mPhoneView = null;
    target.mClearPhoneView = null;
    target.mMsgCodeLayout = null;
    target.mMsgCodeView = null;
    target.mGetCodeBtn = null;
    target.mBtnLogin = null;
    target.mClearShortMsgView = null;
    target.mTvPwdLogin = null;
    target.tvYinsixieyi = null;
    target.tv_yonghuxieyi = null;
    target.checkboxLogin = null;
  }
}
