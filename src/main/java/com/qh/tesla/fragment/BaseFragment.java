/*
 * Provides a base fragment with empty hooks for subclasses to override, plus shared helpers for
 * cached strings and HTTP errors. loadString reads a Serializable from SerialFileCache on a
 * background task and calls onStringLoaded with it, or onLoadResult(null) when nothing is cached;
 * saveData writes in the background. handleError handles failed responses: a 401 whose description
 * contains "expired" either logs out or refreshes the token and then calls onRetry with the saved
 * retryMode. A 429 calls onRetry after 800 ms. onDestroy cancels any running load.
 */
package com.qh.tesla.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.cache.SerialFileCache;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.widget.EmptyLayout;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;

public class BaseFragment extends Fragment implements View.OnClickListener {

    protected LayoutInflater inflater;

    protected EmptyLayout emptyLayout;

    protected ProgressDialog progressDialog;

    private AsyncTask<String, Void, String> pendingTask;
    /**
     * At most one load runs at a time, because loadString cancels the previous task before
     * starting a new one.
     */
    private AsyncTask<String, Void, String> loadStringTask;
    /**
     * The retry mode is kept across the token refresh round trip so that refreshTokenCallback can
     * pass it to onRetry. 0 means log out instead of refreshing.
     */
    protected int retryMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // This returns the view from Fragment's onCreateView, which is null, so subclasses that
        // show UI must return their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no load result
        // reaches a destroyed fragment.
        cancelPendingTask();
        cancelLoadTask();
    }

    protected BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onThemeChanged runs only for intents whose action is "action.Theme".
            if (intent.getAction().equals("action.Theme"))
                onThemeChanged();
        }
    };

    public void onViewSetup(View view) {

    }

    protected void onThemeChanged() {

    }

    @Override
    public void onClick(View v) {

    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    protected void loadString(String path) {
        cancelLoadTask();
        // The activity is held only through a WeakReference, so a load that outlives the activity
        // can pass null to SerialFileCache.load.
        loadStringTask = new LoadStringTask(getActivity()).execute(path);
    }

    private void cancelLoadTask() {
        if (loadStringTask != null) {
            loadStringTask.cancel(true);
            loadStringTask = null;
        }
    }

    protected void saveData(String data, String path) {
        // The save task is not kept in a field, so onDestroy does not cancel a save that is still
        // running.
        new SaveDataTask(getActivity(), data, path).execute();
    }

    private class SaveDataTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> contextRef;
        private final Serializable value;
        private final String key;

        protected SaveDataTask(Context context, Serializable value, String key) {
            contextRef = new WeakReference<Context>(context);
            this.value = value;
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return writeData(params);
        }

        protected Void writeData(Void[] params) {
            SerialFileCache.save(contextRef.get(), value, key);
            return null;
        }
    }

    protected void onStringLoaded(String result) {

    }

    protected void onLoadResult(Object obj) {

    }

    public void onLazyLoad() {

    }

    private class LoadStringTask extends AsyncTask<String, Void, String> {

        private final WeakReference<Context> contextRef;

        private LoadStringTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            return readString(params);
        }

        protected String readString(String[] params) {
            // params[0] is the cache key, and only the first argument passed to execute is read.
            Serializable serializable = SerialFileCache.load(contextRef.get(), params[0]);
            if (serializable == null) {
                return null;
            } else {
                // Values loaded through this task must be Strings, or this cast throws.
                return (String) serializable;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            // A null result, meaning nothing was cached under the key, goes to onLoadResult(null)
            // instead of onStringLoaded.
            if (result != null) {
                onStringLoaded(result);
            } else {
                onLoadResult(null);
            }
        }
    }

    /**
     * When the refresh fails, the response goes back through handleError with retryMode 0, so an
     * expired-token 401 here logs the user out instead of refreshing again.
     */
    protected TextHttpResponseHandler refreshTokenCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                      Throwable throwable) {
            handleError(statusCode, responseString, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Map<String, Object> map = JsonUtil.parseMap(responseString);
            // The new access token is stored before onRetry runs, so the retry happens after the
            // token has been replaced.
            String accessToken = map.get("access_token").toString();
            AppContext.getInstance().setAccessToken(accessToken);
            onRetry(retryMode);
        }
    };

    // 401 with an expired token: log out (retryMode 0) or refresh the token and retry;
    // 429: retry after a short delay
    public void handleError(int statusCode, String errorInfo, final int retryMode) {

        ErrorMessage errorMessage = JsonUtil.fromJson(errorInfo,
                ErrorMessage.class);

        if (errorMessage != null) {
            // A 401 without "expired" in its description, or a body that JsonUtil.fromJson returns
            // null for, takes neither branch.
            if (statusCode == 401 && errorMessage.getError_description().contains("expired")) {
                if (retryMode == 0) {
                    AppContext.getInstance().logout();
                    LoginNavigator.startLoginActivity(getActivity());
                } else {
                    // The mode is stored in the field because the refresh is asynchronous, and
                    // refreshTokenCallback reads it only from there.
                    this.retryMode = retryMode;
                    ApiRequests.refreshToken(refreshTokenCallback);
                }
            }
        }

        // This check does not depend on the parsed body, so a 429 retries even when errorInfo is
        // not JSON. For example, handleError(429, body, 2) calls onRetry(2) about 800 ms later.
        if (statusCode == 429) {
            // new Handler() binds to the calling thread's Looper, so handleError must run on a
            // thread that has one.
            final Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRetry(retryMode);
                }
            }, 800);
        }
    }

    protected void onRetry(int retryMode) {

    }
}
