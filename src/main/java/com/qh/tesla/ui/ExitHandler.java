/*
 * Double-press-to-exit for an activity: the first back press shows a short toast and opens a 2000
 * ms window, and a second press inside that window records a sign-out event, stops the AppListener
 * service, finishes the activity and ends the process. The "statistics" preference holds a JSON
 * array shared by saveSignOutRecord, which appends to it, and statsCallback, which trims it after
 * a successful upload.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.service.AppListener;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.PreferenceUtil;

import java.util.List;

public class ExitHandler {

    private final Activity activity;
    private Handler handler;
    private boolean exitPending;
    private Toast exitToast;

    public ExitHandler(Activity activity) {
        this.activity = activity;
        // Bound to the main looper so exitResetTask runs on the UI thread, where the toast is
        // cancelled.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Closes the exit window when 2000 ms pass without a second press, so the next press starts
     * over.
     */
    private Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
            if (exitToast != null) {
                exitToast.cancel();
            }
        }
    };

    public boolean onBackKey(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            // Returning false leaves every other key to the caller.
            return false;
        }

        if (exitPending) {
            handler.removeCallbacks(exitResetTask);
            if (exitToast != null) {
                exitToast.cancel();
            }
            saveSignOutRecord();
            Intent intent = new Intent(activity, AppListener.class);
            activity.stopService(intent);
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } else {
            exitPending = true;
            // The toast is built once and reused, so repeated first presses do not stack new
            // toasts.
            if (exitToast == null) {
                exitToast = Toast.makeText(activity, R.string.tip_double_click_exit, Toast.LENGTH_SHORT);
            }
            exitToast.show();
            handler.postDelayed(exitResetTask, 2000);
        }
        return true;
    }

    private void saveSignOutRecord(){
        //模拟登出操作，记录一次登出操作行为数据
        final JSONObject statistics = new JSONObject();
        try {
            // The recorded time is 4000 ms before the moment of exit.
            statistics.put("time", System.currentTimeMillis() - 4000);
            statistics.put("op", "sign-out");
            statistics.put("devm", DeviceUtil.getModel());
            statistics.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read, append, write back: the stored array grows by one entry per exit, starting from
        // "[]" when nothing is stored yet.
        List jsonObjectList = JsonUtil.parseList(PreferenceUtil.getString(activity,"statistics","[]"));
        jsonObjectList.add(statistics);
        PreferenceUtil.putPreference(activity,"statistics",JsonUtil.toJson(jsonObjectList));
    }

    private TextHttpResponseHandler statsCallback = new TextHttpResponseHandler(){
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
            if(statusCode == 401 || statusCode == 429){
                PreferenceUtil.getString(activity,"statistics","[]");
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            List jsonObjects = JsonUtil.parseList(PreferenceUtil.getString(activity,"statistics", "[]"));
            // After a successful upload the first ten stored entries are dropped; for example 25
            // entries leave 15, and 7 or exactly 10 entries leave an empty array.
            if(jsonObjects.size() != 0){
                if(jsonObjects.size() < 10)
                    PreferenceUtil.putPreference(activity,"statistics","[]");
                else
                    PreferenceUtil.putPreference(activity,"statistics", JsonUtil.toJson(jsonObjects.subList(10,jsonObjects.size())));
            }
        }
    };
}
