/*
 * Works out which stage follows a given one and the yyyyMM month it starts, returned as one
 * "stage,yyyyMM" string. Month stages 7 to 35 map to their number through stageMonthIndex, which
 * is built lazily on the first call; named editions follow stageOrder. Named editions advance only
 * in August, starting the September of the same year, and in August the last one yields no next
 * stage. Month stages below 24 always step one month.
 */
package com.qh.tesla.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class NextStageCalculator {
    /**
     * %S upper-cases its argument, which leaves the digits of an integer unchanged: 13 gives
     * 月龄版13月龄.
     */
    public static String stageNameFormat = "月龄版%S月龄";
    public static List<String> stageOrder = Arrays.asList("幼幼版", "快乐版", "成长版", "学习版", "彩虹版", "星空版");
    public static LinkedHashMap<String, Integer> stageMonthIndex = null;

    public static String getNextStage(String currentStage, String currentDate) {

        if (stageMonthIndex == null) {
            stageMonthIndex = new LinkedHashMap<String, Integer>();
            initStageMonthIndex();
        }

        String nextStage = "";
        String nextStageDate = "";

        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        try {
            // A date that fails to parse leaves now at the current time, so the result is based on
            // today's month.
            now = sdf.parse(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        if (!TextUtils.isEmpty(currentStage)) {

            if (currentStage.contains("月龄")) {
                // A month-stage name missing from stageMonthIndex unboxes null and throws
                // NullPointerException.
                int currentStageIndex = stageMonthIndex.get(currentStage);

                // Example: 月龄版12月龄 with 201812 gives 月龄版13月龄,201901, because Calendar rolls the
                // year over.
                if (currentStageIndex < 24) {
                    nextStage = String.format(stageNameFormat, currentStageIndex + 1);
                    cal.add(Calendar.MONTH, +1);
                    nextStageDate = sdf.format(cal.getTime());
                } else {
                    // currentDate needs at least six characters here, or substring throws.
                    if (currentDate.substring(4, 6).equals("08")) { // 8月份的下一步
                        nextStage = "幼幼版";
                        nextStageDate = cal.get(Calendar.YEAR) +  "09";
                    } else {
                        nextStage = String.format(stageNameFormat, currentStageIndex + 1);
                        cal.add(Calendar.MONTH, +1);
                        nextStageDate = sdf.format(cal.getTime());
                    }
                    // The 35-month stage always ends in 幼幼版, after cal may already have moved a
                    // month: with 201812, cal reaches 201901 and the result is 幼幼版,201909.
                    if (currentStage.equals("月龄版35月龄")) {
                        nextStage = "幼幼版";
                        nextStageDate = cal.get(Calendar.YEAR) +  "09";
                    }
                }

            } else {
                if (currentDate.substring(4, 6).equals("08")) {
                    // A name missing from stageOrder gives index -1, so in August it advances to
                    // the first entry, 幼幼版.
                    int stageIndex = stageOrder.indexOf(currentStage);
                    if (currentStage.equals("星空版")) {
                        nextStage = "";
                        nextStageDate = "";
                    } else {
                        nextStage = stageOrder.get(stageIndex + 1);
                        nextStageDate = cal.get(Calendar.YEAR) +  "09";
                    }
                } else {
                    // Outside August a named edition keeps its stage and only moves to the next
                    // month.
                    nextStage = currentStage;
                    cal.add(Calendar.MONTH, +1);
                    nextStageDate = sdf.format(cal.getTime());
                }
            }

        } else {
            // An empty or null stage returns just a comma, because the date also stays empty.
            nextStage = "";
        }

        LogUtil.logDebug(nextStage + "," + nextStageDate);

        return nextStage + "," + nextStageDate;

    }

    /**
     * Keys must match the month names in allStages exactly; inserting from 35 down does not affect
     * lookups.
     */
    private static void initStageMonthIndex() {
        stageMonthIndex.put("月龄版35月龄", 35);
        stageMonthIndex.put("月龄版34月龄", 34);
        stageMonthIndex.put("月龄版33月龄", 33);
        stageMonthIndex.put("月龄版32月龄", 32);
        stageMonthIndex.put("月龄版31月龄", 31);
        stageMonthIndex.put("月龄版30月龄", 30);
        stageMonthIndex.put("月龄版29月龄", 29);
        stageMonthIndex.put("月龄版28月龄", 28);
        stageMonthIndex.put("月龄版27月龄", 27);
        stageMonthIndex.put("月龄版26月龄", 26);
        stageMonthIndex.put("月龄版25月龄", 25);
        stageMonthIndex.put("月龄版24月龄", 24);
        stageMonthIndex.put("月龄版23月龄", 23);
        stageMonthIndex.put("月龄版22月龄", 22);
        stageMonthIndex.put("月龄版21月龄", 21);
        stageMonthIndex.put("月龄版20月龄", 20);
        stageMonthIndex.put("月龄版19月龄", 19);
        stageMonthIndex.put("月龄版18月龄", 18);
        stageMonthIndex.put("月龄版17月龄", 17);
        stageMonthIndex.put("月龄版16月龄", 16);
        stageMonthIndex.put("月龄版15月龄", 15);
        stageMonthIndex.put("月龄版14月龄", 14);
        stageMonthIndex.put("月龄版13月龄", 13);
        stageMonthIndex.put("月龄版12月龄", 12);
        stageMonthIndex.put("月龄版11月龄", 11);
        stageMonthIndex.put("月龄版10月龄", 10);
        stageMonthIndex.put("月龄版9月龄", 9);
        stageMonthIndex.put("月龄版8月龄", 8);
        stageMonthIndex.put("月龄版7月龄", 7);
    }

}
