/*
 * Holds app-wide string constants and three lookup tables that map display labels to two-digit
 * codes: edition names, resolution tags and age labels. The static initializer creates the maps
 * and fills them when the class is first loaded, so any read of the tables sees them already
 * filled. Each map is a LinkedHashMap, so iterating yields entries in the order they were put,
 * which is also ascending code order.
 */
package com.qh.tesla.util;

import java.util.LinkedHashMap;

/**
 * app常量类
 */
public class AppConstants {

	public static String earHealthPage = "settings_ear_health";
	public static String articleDetailPage = "articledetail";
	/**
	 * Lists, as one comma-separated string, the age labels whose codes in ageCodes run 01 to 06;
	 * ageRangeDescB covers the labels with codes 07 to 18 and ageRangeDescC those with codes 19 to
	 * 29.
	 */
	public static String ageRangeDescA = "月龄版7月龄，月龄版8月龄，月龄版9月龄，月龄版10月龄，月龄版11月龄，月龄版12月龄";
	public static String ageRangeDescB = "月龄版13月龄，月龄版14月龄，月龄版15月龄，月龄版16月龄，月龄版17月龄，月龄版18月龄,月龄版19月龄,月龄版20月龄,月龄版21月龄,月龄版22月龄,月龄版23月龄,月龄版24月龄";
	public static String ageRangeDescC = "月龄版25月龄，月龄版26月龄，月龄版27月龄，月龄版28月龄，月龄版29月龄，月龄版30月龄,月龄版31月龄，月龄版32月龄，月龄版33月龄，月龄版34月龄，月龄版35月龄";
	public static String defaultAge = "26";

	//周边版的title
	public static String peripheralEdition = "周边版";
	public static String tvCallbackKey = "tvCallBack";

	//服务热线
	public static String servicePhone = "400-000-0000";
	//购买
	public static String orderUrl = "https://shop.example/order/online?from=shipinapp_jixu";
	//微信app key
	public static String wechatAppId = "YOUR_WECHAT_APP_ID";
	public static String isLookFinishKey = "islookfinish";
	public static String messageKey = "message";

	/**
	 * These fields have no initializer, so they are null when the static block runs and its null
	 * checks always create the maps; the maps must exist before the init methods call put. They
	 * are public and not final, so other code can replace or change them.
	 */
	public static LinkedHashMap<String, String> editionCodes;
	public static LinkedHashMap<String, String> resolutionCodes;
	public static LinkedHashMap<String, String> ageCodes;

	static {
		if (editionCodes == null) {
			editionCodes = new LinkedHashMap<String, String>();
		}
		if (resolutionCodes == null) {
			resolutionCodes = new LinkedHashMap<String, String>();
		}
		if (ageCodes == null) {
			ageCodes = new LinkedHashMap<String, String>();
		}
		initEditionCodes();
		initResolutionCodes();
		initAgeCodes();
	}

	private static void initEditionCodes() {
		editionCodes.put("星空版", "01");
		editionCodes.put("彩虹版", "02");
		editionCodes.put("学习版", "03");
		editionCodes.put("成长版", "04");
		editionCodes.put("快乐版", "05");
		editionCodes.put("幼幼版", "06");
		editionCodes.put("挑战系列", "07");
		editionCodes.put("进阶系列", "08");
		editionCodes.put("启蒙系列", "09");
		editionCodes.put("体验专区", "10");
	}

	private static void initResolutionCodes() {
		resolutionCodes.put("FD", "01");
		resolutionCodes.put("LD", "02");
		resolutionCodes.put("SD", "03");
		resolutionCodes.put("HD", "04");
		resolutionCodes.put("OD", "05");
		resolutionCodes.put("2K", "06");
		resolutionCodes.put("4K", "07");
	}

	private static void initAgeCodes() {
		ageCodes.put("月龄版7月龄", "01");
		ageCodes.put("月龄版8月龄", "02");
		ageCodes.put("月龄版9月龄", "03");
		ageCodes.put("月龄版10月龄", "04");
		ageCodes.put("月龄版11月龄", "05");
		ageCodes.put("月龄版12月龄", "06");
		ageCodes.put("月龄版13月龄", "07");
		ageCodes.put("月龄版14月龄", "08");
		ageCodes.put("月龄版15月龄", "09");
		ageCodes.put("月龄版16月龄", "10");
		ageCodes.put("月龄版17月龄", "11");
		ageCodes.put("月龄版18月龄", "12");
		ageCodes.put("月龄版19月龄", "13");
		ageCodes.put("月龄版20月龄", "14");
		ageCodes.put("月龄版21月龄", "15");
		ageCodes.put("月龄版22月龄", "16");
		ageCodes.put("月龄版23月龄", "17");
		ageCodes.put("月龄版24月龄", "18");
		ageCodes.put("月龄版25月龄", "19");
		ageCodes.put("月龄版26月龄", "20");
		ageCodes.put("月龄版27月龄", "21");
		ageCodes.put("月龄版28月龄", "22");
		ageCodes.put("月龄版29月龄", "23");
		ageCodes.put("月龄版30月龄", "24");
		ageCodes.put("月龄版31月龄", "25");
		ageCodes.put("月龄版32月龄", "26");
		ageCodes.put("月龄版33月龄", "27");
		ageCodes.put("月龄版34月龄", "28");
		ageCodes.put("月龄版35月龄", "29");
	}
}
