/*
 * Orders plan names by a fixed rank table that maps each known name to a two-digit code, then
 * compares the codes as strings. The table is a static map shared by all instances. Each
 * constructor call creates the map if it is absent and then puts the same entries again.
 */
package com.qh.tesla.util;

import java.util.Comparator;
import java.util.LinkedHashMap;

public class PlanComparator implements Comparator {
  /**
   * The codes are zero-padded to two digits so that String.compareTo follows numeric order. For
   * example, "09" sorts before "10", whereas "9" would sort after "10".
   */
  public static LinkedHashMap<String, String> planCodes;

  @Override public int compare(Object o1, Object o2) {
    return comparePlanCodes((String) o1, (String) o2);
  }

  public PlanComparator() {
    if (planCodes == null) planCodes = new LinkedHashMap<>();
    // Putting a key that already exists keeps its position in the LinkedHashMap, and the value is
    // the same, so repeated construction leaves the table unchanged.
    initPlanCodes();
  }

  public int comparePlanCodes(String plan1, String plan2) {
    String code1 = planCodes.get(plan1);
    String code2 = planCodes.get(plan2);
    // A name missing from the table sorts before every known name and compares equal to other
    // unknown names; the sort is stable, so "到期试看", put first by HomeMainBodyFragment, stays first.
    if (code1 == null || code2 == null) {
      return code1 == null ? (code2 == null ? 0 : -1) : 1;
    } else {
      return code1.compareTo(code2);
    }
  }

  private static void initPlanCodes() {
    // Ranks run from 01 to 38: the named editions first, then the month-age editions from 35
    // months down to 7, then the three baby series.
    planCodes.put("星空版", "01");
    planCodes.put("彩虹版", "02");
    planCodes.put("学习版", "03");
    planCodes.put("成长版", "04");
    planCodes.put("快乐版", "05");
    planCodes.put("幼幼版", "06");
    planCodes.put("月龄版35月龄", "07");
    planCodes.put("月龄版34月龄", "08");
    planCodes.put("月龄版33月龄", "09");
    planCodes.put("月龄版32月龄", "10");
    planCodes.put("月龄版31月龄", "11");
    planCodes.put("月龄版30月龄", "12");
    planCodes.put("月龄版29月龄", "13");
    planCodes.put("月龄版28月龄", "14");
    planCodes.put("月龄版27月龄", "15");
    planCodes.put("月龄版26月龄", "16");
    planCodes.put("月龄版25月龄", "17");
    planCodes.put("月龄版24月龄", "18");
    planCodes.put("月龄版23月龄", "19");
    planCodes.put("月龄版22月龄", "20");
    planCodes.put("月龄版21月龄", "21");
    planCodes.put("月龄版20月龄", "22");
    planCodes.put("月龄版19月龄", "23");
    planCodes.put("月龄版18月龄", "24");
    planCodes.put("月龄版17月龄", "25");
    planCodes.put("月龄版16月龄", "26");
    planCodes.put("月龄版15月龄", "27");
    planCodes.put("月龄版14月龄", "28");
    planCodes.put("月龄版13月龄", "29");
    planCodes.put("月龄版12月龄", "30");
    planCodes.put("月龄版11月龄", "31");
    planCodes.put("月龄版10月龄", "32");
    planCodes.put("月龄版9月龄", "33");
    planCodes.put("月龄版8月龄", "34");
    planCodes.put("月龄版7月龄", "35");
    planCodes.put("宝宝版挑战系列", "36");
    planCodes.put("宝宝版进阶系列", "37");
    planCodes.put("宝宝版启蒙系列", "38");
  }
}
