/*
 * Reports user actions to JAnalytics as count events. Each static method builds a CountEvent with
 * a fixed numeric event id, sometimes attaches an extension map, and logs the id as a warning. The
 * methods share no state except the cacheKey they read from the AppContext singleton, and they
 * need no call order.
 */
package com.qh.tesla.api;

import android.content.Context;
import android.util.SparseArray;

import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;

import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.HelpBean;
import com.qh.tesla.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class EventStats {
	public static final String tag = "f";
	
	public static void countHelp(Context context, HelpBean article){
		if(context == null || article == null) {
			return;
		}
		// Maps help article positions 1 to 5 onto consecutive event ids 6007 to 6011; for example,
		// position 3 yields 6009.
		SparseArray<Integer> array = new SparseArray<Integer>();
		array.put(1,6007);		
		array.put(2,6008);
		array.put(3,6009);
		array.put(4,6010);
		array.put(5,6011);
		int id = array.get(article.getPosition());
		// The id becomes a string through concatenation and is used twice: as the constructor
		// argument and again through setEventId.
		CountEvent event = new CountEvent(id + "");
		// Each call builds a new map, so events never share their extension data.
		Map<String, String> map = new HashMap<>();
		map.put("qa_click", "点击次数");
		event.addExtMap(map);
		event.setEventId(id + "");
		JAnalyticsInterface.onEvent(context, event);
		LogUtil.logWarn(tag, String.format("calculateHelp position = %d, id = %d", article.getPosition(), id));
	}
	
	public static void countMore(Context context){
		CountEvent event = new CountEvent(6006 + "");
		Map<String, String> map = new HashMap<>();
		map.put("more_video_click", "点击次数");
		event.addExtMap(map);
		event.setEventId(6006 + "");
		JAnalyticsInterface.onEvent(context, event);
		LogUtil.logWarn(tag, String.format("calculateMore id = %d", 6006));
	}
	
	public static void countTvDialogClick(Context context){
		// No extension map and no setEventId call, so only the constructor carries id 6015.
		CountEvent tvMoneyClick = new CountEvent(6015 + "");
		JAnalyticsInterface.onEvent(context,tvMoneyClick);
		LogUtil.logWarn(tag, String.format("calculateTVDialogClickService id = %d", 6015));
	}
	
	public static void countRemindWaitOpen(Context context){
		CountEvent event = new CountEvent(6014 + "");
		Map<String, String> map = new HashMap<>();
		// The three remind methods attach the app's current cacheKey under "month" and differ only
		// in event id: 6014 here, 6013 and 6012 below.
		map.put("month", AppContext.getInstance().cacheKey);
		event.addExtMap(map);
		event.setEventId(6014 + "");
		JAnalyticsInterface.onEvent(context, event);
		LogUtil.logWarn(tag, String.format("calculateOpenRemindWait id = %d", 6014));
	}
	
	public static void countRemindWait(Context context){
		CountEvent event = new CountEvent(6013 + "");
		Map<String, String> map = new HashMap<>();
		map.put("month", AppContext.getInstance().cacheKey);
		event.addExtMap(map);
		event.setEventId(6013 + "");
		JAnalyticsInterface.onEvent(context, event);
		LogUtil.logWarn(tag, String.format("calculateOpenRemindWait id = %d", 6013));
	}
	
	public static void countOpenRemind(Context context){
		CountEvent openFreeTry = new CountEvent(6012 + "");
		Map<String, String> map = new HashMap<>();
		map.put("month", AppContext.getInstance().cacheKey);
		openFreeTry.addExtMap(map);
		openFreeTry.setEventId(6012 + "");
		JAnalyticsInterface.onEvent(context, openFreeTry);
		LogUtil.logWarn(tag, String.format("calculateOpenRemind id = %d", 6012));
	}
}
