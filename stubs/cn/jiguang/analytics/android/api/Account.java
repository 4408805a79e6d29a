// Stand-in for the JAnalytics SDK (not served): the user's account attributes.
package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

public class Account {
    private final String accountId;
    private String name;
    private int paid;
    private final Map<String, String> extra = new HashMap<>();

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public void setName(String name) { this.name = name; }
    public void setPaid(int paid) { this.paid = paid; }
    public void setExtraAttr(String key, String value) { extra.put(key, value); }

    @Override
    public String toString() {
        return "Account{" + accountId + ", name=" + name + ", paid=" + paid + ", " + extra + "}";
    }
}
