/*
 * Startup sequence that opens the app database, stores its DAO session in AppContext and copies
 * the saved login into AppContext fields. Only when the "crashed" preference flag is set does
 * runApp also clear that flag, configure the download manager for a logged-in user, reload history
 * versions when an access token exists, and reset the ad flag when AppContext.enabled is false.
 * Every method is static and writes into the AppContext singleton, so later readers of those
 * fields depend on runApp having run.
 */
package com.qh.tesla.ui;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.db.MigrationOpenHelper;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.util.LogUtil;

import ralrono.th.greeandao.MediaDaoMaster;

public class AppInitializer {
    private static String TAG = "AppInit";

    public static void runApp() {
        LogUtil.logWarn(TAG,"enter runApp");
        AppContext.getInstance().setForceUpdate(true);
        // The DAO session is put into AppContext before restoreSession asks MediaDbManager for the
        // saved user.
        initDatabase();
        restoreSession();
        if(PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance()).getBoolean("crashed",false)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance()).edit();
            // commit writes the removal synchronously before the steps below run, so a later
            // launch without a new flag skips them.
            editor.remove("crashed");
            editor.commit();
            LogUtil.logWarn(TAG,"runApp is called");
            if (AppContext.getInstance().isLoggedIn()) {
                initDownloads();
            }
            // Both branches end in syncLoginState; a non-null token only adds the history reload
            // before it.
            if (AppContext.getInstance().getAccessToken() == null) {
                syncLoginState();
            } else {
                flushDatabase();
                syncLoginState();
            }
        }
    }

    private static void syncLoginState() {
        if(!AppContext.getInstance().enabled){
            AppContext.getInstance().setAdShown(false);
        }
    }

    private static void flushDatabase() {
        MediaDbManager.getInstance().loadHistoryVersions();
    }

    private static void initDatabase() {
        SQLiteDatabase db = new MigrationOpenHelper(AppContext.getInstance(),
                "tesla-db", null).getWritableDatabase();
        AppContext.getInstance().setDaoSession(new MediaDaoMaster(db).newSession());
    }

    private static void restoreSession() {
        LoginUserBean user = getLoginUser();
        // A missing user or subject id leaves every AppContext login field untouched.
        if (user == null || user.getSub() == null) {
            return;
        }
        AppContext.getInstance().setLoggedIn(true);
        AppContext.getInstance().setUserSub(user.getSub());
        AppContext.getInstance().setAccessToken(user.getAccess_token());
        // The token itself is never logged; the message shows "***" when one exists and "null"
        // otherwise.
        LogUtil.logWarn(TAG, String.format("AppInit readed access_token is: %s", user.getAccess_token() != null ? "***" : null));
        AppContext.getInstance().setRefreshToken(user.getRefresh_token());
        AppContext.getInstance().setNickname(user.getNickname());
        Log.d(TAG, user.toString());
    }

    public static LoginUserBean getLoginUser() {
        return MediaDbManager.getInstance().getLoginUser();
    }

    private static void initDownloads() {
        // The user's subject id is appended to the video directory path with no separator between
        // them.
        DownloadManager.getInstance(AppContext.getInstance())
                .setDownloadPath(AppContext.getInstance().getExternalFilesDir("video") + AppContext.getInstance().getUserSub());
        DownloadManager.getInstance(AppContext.getInstance()).setMaxTaskCount(2);
        DownloadManager.getInstance(AppContext.getInstance())
                .setEncryptedFilePath(AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/DingTalk/encryptedApp.dat");
    }
}
