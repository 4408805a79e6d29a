/*
 * Abstract base for the login screen binding. It holds a final reference to each login view plus a
 * callback, and passes the first three constructor arguments on to the superclass. A subclass
 * supplies the views through the constructor and implements setCallback to fill the protected
 * callback field.
 */
package com.qh.tesla.ui2;

import android.databinding.e_2;
import android.databinding.m;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.tesla.util.ImageCheckUtil;

public abstract class LoginBindingBase extends m {
    @NonNull
    public final Button btnLogin;
    @NonNull
    public final CheckBox checkboxLogin;
    @NonNull
    public final TextView btnGetCode;
    @NonNull
    public final EditText etCheckNum;
    @NonNull
    public final EditText etMsgCode;
    @NonNull
    public final EditText etPhone;
    @NonNull
    public final ImageView ivCheckNum;
    @NonNull
    public final ImageView ivClearCheckNum;
    @NonNull
    public final ImageView ivClearPhone;
    @NonNull
    public final ImageView ivClearPhoneCode;
    @NonNull
    public final RelativeLayout rlCheckNum;
    @NonNull
    public final RelativeLayout rlMsgCode;
    @NonNull
    public final RelativeLayout rlPhone;
    @NonNull
    public final TextView tvPwdLogin;
    @NonNull
    public final TextView tvPrivacyAgreement;
    @NonNull
    public final TextView tvUserAgreement;

    /**
     * The argument order must match the subclass call exactly, since neighbouring parameters share
     * types. For example, etCheckNum, etMsgCode and etPhone are all EditText, so a swap would
     * still compile.
     */
    protected LoginBindingBase(e_2 _bindingComponent, View _root, int _localFieldCount
            , Button btnLogin
            , CheckBox checkboxLogin, TextView btnGetCode
            , EditText etCheckNum, EditText etMsgCode
            , EditText etPhone, ImageView ivCheckNum
            , ImageView ivClearCheckNum, ImageView ivClearPhone
            , ImageView ivClearPhoneCode, RelativeLayout rlCheckNum
            , RelativeLayout rlMsgCode, RelativeLayout rlPhone
            , TextView tvPwdLogin, TextView tvPrivacyAgreement
            , TextView tvUserAgreement) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnLogin = btnLogin;
        this.checkboxLogin = checkboxLogin;
        this.btnGetCode = btnGetCode;
        this.etCheckNum = etCheckNum;
        this.etMsgCode = etMsgCode;
        this.etPhone = etPhone;
        this.ivCheckNum = ivCheckNum;
        this.ivClearCheckNum = ivClearCheckNum;
        this.ivClearPhone = ivClearPhone;
        this.ivClearPhoneCode = ivClearPhoneCode;
        this.rlCheckNum = rlCheckNum;
        this.rlMsgCode = rlMsgCode;
        this.rlPhone = rlPhone;
        this.tvPwdLogin = tvPwdLogin;
        this.tvPrivacyAgreement = tvPrivacyAgreement;
        this.tvUserAgreement = tvUserAgreement;
    }

    /**
     * Subclasses must store the argument in callback; this class declares no method that reads it.
     */
    public abstract void setCallback(@Nullable ImageCheckUtil callback);

    protected ImageCheckUtil callback;
}
