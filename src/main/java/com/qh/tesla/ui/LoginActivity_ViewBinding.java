/*
 * Binds six of LoginActivity's view fields from the inflated layout with ButterKnife and clears
 * them again on unbind. No click listeners are attached here, so the binding keeps no view
 * references of its own, only target. unbind works once and throws on a second call.
 */
package com.qh.tesla.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qh.tesla.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not the requested type, so dropping or
    // retyping one of these views in the layout fails at bind time.
    target.topRll = Utils.findRequiredViewAsType(source, R.id.login_top, "field 'topRll'", RelativeLayout.class);
    target.mIVBack = Utils.findRequiredViewAsType(source, R.id.iv_login_back, "field 'mIVBack'", ImageView.class);
    target.mIVHelp = Utils.findRequiredViewAsType(source, R.id.iv_help, "field 'mIVHelp'", ImageView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_title, "field 'tabLayout'", TabLayout.class);
    target.mRegisterView = Utils.findRequiredViewAsType(source, R.id.tv_register, "field 'mRegisterView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind finds the cleared target and throws instead of returning quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topRll = null;
    target.mIVBack = null;
    target.mIVHelp = null;
    target.viewPager = null;
    target.tabLayout = null;
    target.mRegisterView = null;
  }
}
