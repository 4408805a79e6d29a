/*
 * Maps the device's subscriber ID prefix to a fixed carrier label string. It returns null when
 * there is no subscriber ID, and also null when the prefix is not one of the listed ones.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.qh.tesla.app.AppContext;

public class CarrierUtil {
    public static String getCarrierName() {
        String carrierName = null;
        TelephonyManager tm = (TelephonyManager) AppContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // This preset prefix stays in place if getSubscriberId throws SecurityException, so that
        // case yields the first carrier label.
        String subscriberId = "46000";
        try {
            subscriberId = tm.getSubscriberId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (subscriberId != null && subscriberId.equals("") == false) {
            if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                carrierName = "中国移动";
            } else if (subscriberId.startsWith("46001")) {
                carrierName = "中国联通";
            } else if (subscriberId.startsWith("46003")) {
                carrierName = "中国电信";
            }
        } else {
            return null;
        }

        return carrierName;
    }

}
