/*
 * Keeps the list of content stages and works out which one the logged-in user holds.
 * getCurrentStage scans allStages in order against the cookie keys from AppContext and keeps the
 * last match, so list order decides which of several held stages wins. getCurrentStageLabel and
 * getStageLabel then fold a stage name into a group label through the AppConstants age-range
 * groups. Failing those, they pass one of the six named editions through unchanged.
 */
package com.qh.tesla.util;

import com.qh.tesla.app.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChildStageUtil {

    /**
     * Order matters because getCurrentStage returns the match that comes latest here, so month
     * stages rank below the named editions and lower months rank below higher ones.
     */
    public static String[] allStages = {
            "月龄版7月龄",
            "月龄版8月龄",
            "月龄版9月龄",
            "月龄版10月龄",
            "月龄版11月龄",
            "月龄版12月龄",
            "月龄版13月龄",
            "月龄版14月龄",
            "月龄版15月龄",
            "月龄版16月龄",
            "月龄版17月龄",
            "月龄版18月龄",
            "月龄版19月龄",
            "月龄版20月龄",
            "月龄版21月龄",
            "月龄版22月龄",
            "月龄版23月龄",
            "月龄版24月龄",
            "月龄版25月龄",
            "月龄版26月龄",
            "月龄版27月龄",
            "月龄版28月龄",
            "月龄版29月龄",
            "月龄版30月龄",
            "月龄版31月龄",
            "月龄版32月龄",
            "月龄版33月龄",
            "月龄版34月龄",
            "月龄版35月龄",
            "幼幼版",
            "快乐版",
            "成长版",
            "学习版",
            "彩虹版",
            "星空版"
    };

    public static String[] stages7To12 = {
            "月龄版7月龄",
            "月龄版8月龄",
            "月龄版9月龄",
            "月龄版10月龄",
            "月龄版11月龄",
            "月龄版12月龄"
    };

    public static String[] stages13To24 = {
            "月龄版13月龄",
            "月龄版14月龄",
            "月龄版15月龄",
            "月龄版16月龄",
            "月龄版17月龄",
            "月龄版18月龄",
            "月龄版19月龄",
            "月龄版20月龄",
            "月龄版21月龄",
            "月龄版22月龄",
            "月龄版23月龄",
            "月龄版24月龄"
    };

    public static String[] stages25To35 = {
            "月龄版25月龄",
            "月龄版26月龄",
            "月龄版27月龄",
            "月龄版28月龄",
            "月龄版29月龄",
            "月龄版30月龄",
            "月龄版31月龄",
            "月龄版32月龄",
            "月龄版33月龄",
            "月龄版34月龄",
            "月龄版35月龄"
    };

    /**
     * Holds the same names in the same order as allStages, joined by commas with no spaces.
     */
    public static String allStagesCsv = "月龄版7月龄,月龄版8月龄,月龄版9月龄,月龄版10月龄,月龄版11月龄,月龄版12月龄,月龄版13月龄,月龄版14月龄,月龄版15月龄,月龄版16月龄,月龄版17月龄,月龄版18月龄,月龄版19月龄,月龄版20月龄,月龄版21月龄,月龄版22月龄,月龄版23月龄,月龄版24月龄,月龄版25月龄,月龄版26月龄,月龄版27月龄,月龄版28月龄,月龄版29月龄,月龄版30月龄,月龄版31月龄,月龄版32月龄,月龄版33月龄,月龄版34月龄,月龄版35月龄,幼幼版,快乐版,成长版,学习版,彩虹版,星空版";

    public static String getCurrentStage() {
        // Guests get a fixed guest marker instead of a stage, and it is not empty, so callers
        // cannot test for "" to detect guests.
        if (!AppContext.getInstance().isLoggedIn()) {
            return "游客";
        }
        List<String> found = new ArrayList<String>();
        List<String> stages = Arrays.asList(allStages);
        List<String> keys = AppContext.getInstance().getCookieKeys();

        for (String component : stages) {
            if (keys.contains(component)) {
                found.add(component);
            }
        }
        // Example: cookie keys holding 月龄版9月龄 and 快乐版 give 快乐版, because it sits later in
        // allStages; no match returns an empty string.
        if (found.size() > 0) {
            return found.get(found.size() - 1);
        } else {
            return "";
        }
    }

    public static String getCurrentStageLabel() {
        String stage = getCurrentStage();
        // The guest marker is non-empty and reaches these checks too; it gets a label only if an
        // AppConstants group contains it.
        if (!stage.equals("")) {
            if (AppConstants.ageRangeDescA.contains(stage)) {
                return "宝宝启蒙版(7-12)";
            } else if (AppConstants.ageRangeDescB.contains(stage)) {
                return "宝宝进阶版(13-24)";
            } else if (AppConstants.ageRangeDescC.contains(stage)) {
                return "宝宝挑战版(25-35)";
            } else if (stage.equals("幼幼版")) {
                return "幼幼版";
            } else if (stage.equals("快乐版")) {
                return "快乐版";
            } else if (stage.equals("成长版")) {
                return "成长版";
            } else if (stage.equals("学习版")) {
                return "学习版";
            } else if (stage.equals("彩虹版")) {
                return "彩虹版";
            } else if (stage.equals("星空版")) {
                return "星空版";
            }
        }
        return "";
    }

    public static String getStageLabel(String stage) {
        // Same mapping as getCurrentStageLabel for a given name. A null stage throws
        // NullPointerException here, and empty or unknown names return an empty string.
        if (!stage.equals("")) {
            if (AppConstants.ageRangeDescA.contains(stage)) {
                return "宝宝启蒙版(7-12)";
            } else if (AppConstants.ageRangeDescB.contains(stage)) {
                return "宝宝进阶版(13-24)";
            } else if (AppConstants.ageRangeDescC.contains(stage)) {
                return "宝宝挑战版(25-35)";
            } else if (stage.equals("幼幼版")) {
                return "幼幼版";
            } else if (stage.equals("快乐版")) {
                return "快乐版";
            } else if (stage.equals("成长版")) {
                return "成长版";
            } else if (stage.equals("学习版")) {
                return "学习版";
            } else if (stage.equals("彩虹版")) {
                return "彩虹版";
            } else if (stage.equals("星空版")) {
                return "星空版";
            }
        }
        return "";
    }

}
