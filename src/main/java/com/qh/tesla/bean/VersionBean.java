/*
 * Pairs a version string with an isModule flag and compares beans by the string alone.
 */
package com.qh.tesla.bean;

import android.text.TextUtils;

public class VersionBean {
    private boolean isModule;
    private String versionStr;

    public VersionBean(boolean isModule, String versionStr) {
        this.isModule = isModule;
        this.versionStr = versionStr;
    }

    public VersionBean() {
    }

    /**
     * Equal only when this bean's versionStr is non-empty and matches the other's, and isModule is
     * ignored. So (true, "1.2") equals (false, "1.2"), while a bean with a null or empty string
     * equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof VersionBean) && !TextUtils.isEmpty(this.versionStr)) {
            String str = ((VersionBean) obj).getVersionStr();
            if (this.versionStr.equals(str)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    public void setModule(boolean module) {
        isModule = module;
    }

    public void setVersionStr(String versionStr) {
        this.versionStr = versionStr;
    }

    public boolean isModule() {
        return isModule;
    }

    public String getVersionStr() {
        return versionStr;
    }
}
