/*
 * Concrete login binding. A static table pairs each view id with an index, the public constructor
 * hands that table to a(...) with the count 17, and the private constructor casts the returned
 * entries into the base class fields, with index 0 as the root ScrollView. dirtyFlags, guarded by
 * locking on this, is reset by markAllDirty, checked by c() and cleared by b().
 */
package com.qh.tesla.ui2;

import android.databinding.e_2;
import android.databinding.m;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.util.ImageCheckUtil;

public class LoginBindingImpl extends LoginBindingBase {

    @Nullable
    private static final m.b_2 includedLayouts;
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        includedLayouts = null;
        // Each id's number is the index the private constructor reads for that view; for example,
        // R.id.btn_login with 12 becomes btnLogin from bindings[12], so changing a number means
        // changing the matching cast. 17 covers indices 0 to 16.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.rl_phone, 1);
        viewsWithIds.put(R.id.et_phone, 2);
        viewsWithIds.put(R.id.iv_clear_phone, 3);
        viewsWithIds.put(R.id.rl_check_num, 4);
        viewsWithIds.put(R.id.et_check_num, 5);
        viewsWithIds.put(R.id.iv_check_num, 6);
        viewsWithIds.put(R.id.iv_clear_check_num, 7);
        viewsWithIds.put(R.id.rl_msg_code, 8);
        viewsWithIds.put(R.id.et_msg_code, 9);
        viewsWithIds.put(R.id.code_bt_getcode, 10);
        viewsWithIds.put(R.id.iv_clear_phone_code, 11);
        viewsWithIds.put(R.id.btn_login, 12);
        viewsWithIds.put(R.id.tv_pwd_login, 13);
        viewsWithIds.put(R.id.checkbox_login, 14);
        viewsWithIds.put(R.id.tv_yinsixieyi, 15);
        viewsWithIds.put(R.id.tv_yonghuxieyi, 16);
    }

    @NonNull
    private final ScrollView scrollView;
    /**
     * Starts at -1 so that c() reports true even before markAllDirty runs.
     */
    private long dirtyFlags = -1L;

    public LoginBindingImpl(@Nullable e_2 bindingComponent, @NonNull View root) {
        this(bindingComponent, root, a(bindingComponent, root, 17, includedLayouts, viewsWithIds));
    }

    private LoginBindingImpl(e_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (Button) bindings[12], (CheckBox) bindings[14], (TextView) bindings[10], (EditText) bindings[5], (EditText) bindings[9], (EditText) bindings[2], (ImageView) bindings[6], (ImageView) bindings[7], (ImageView) bindings[3], (ImageView) bindings[11], (RelativeLayout) bindings[4], (RelativeLayout) bindings[8], (RelativeLayout) bindings[1], (TextView) bindings[13], (TextView) bindings[15], (TextView) bindings[16]);
        scrollView = (ScrollView) bindings[0];
        scrollView.setTag(null);
        a(root);
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        e();
    }

    /**
     * Returns true while dirtyFlags is nonzero, reading it under the same lock that b() uses to
     * clear it.
     */
    @Override
    public boolean c() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the callback only and leaves dirtyFlags as it is.
     */
    @Override
    public void setCallback(@Nullable ImageCheckUtil callback) {
        this.callback = callback;
    }

    /**
     * Takes and zeroes dirtyFlags in one locked step, so c() returns false afterwards until
     * markAllDirty sets it again.
     */
    @Override
    protected void b() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
}
