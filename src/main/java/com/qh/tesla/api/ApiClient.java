/*
 * Sends the app's HTTP calls through one shared async loopj client, and a blocking one for the
 * auth form post, building each URL from a host prefix plus a path. A header setter is called
 * before a request: it rewrites the shared header map under the class lock, and each request
 * method snapshots that map into a Header array when it starts, using up any one-shot content
 * type. Those headers stay in force for every later call until another setter runs. Both clients
 * share one persistent cookie store, which syncCookies copies into the WebView CookieManager.
 * Class initialisation reads the assets through AppContext.getInstance(), so the application must
 * already be created.
 */
package com.qh.tesla.api;

import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;
import com.qh.tesla.app.AppContext;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

/**
 * The app's loopj clients and its hosts. The base URL is the "api.base" setting of
 * assets/api.properties; the hosts are base + tv/, data/, auth/, raw/, api/ (statistics) and faq/.
 * The header setters choose the headers of the calls that follow; each call takes a copy of them.
 */
public class ApiClient {

    /**
     * Read once when the class is initialised; if loadBase throws, class initialisation fails and
     * ApiClient cannot be used for the rest of the process.
     */
    private static final String BASE = loadBase();
    /**
     * Each host is BASE plus a fixed segment with no separator added, so a base ending in "/" with
     * path "push/insert" gives base + "tv/push/insert".
     */
    private static final String TV = BASE + "tv/";
    private static final String DATA = BASE + "data/";
    private static final String AUTH = BASE + "auth/";
    private static final String RAW = BASE + "raw/";
    private static final String API = BASE + "api/";
    private static final String FAQ = BASE + "faq/";
    /** Format string for tv host urls: String.format(tvUrl, "push/insert"). */
    public static final String tvUrl = TV + "%s";

    private static final AsyncHttpClient client = new AsyncHttpClient();
    /** Blocking client: TokenRefresher waits for its answer. */
    private static final SyncHttpClient syncClient = new SyncHttpClient();
    /**
     * One store for both clients, so a cookie set by an async response is also sent by the
     * blocking client, and syncCookies sees the cookies of both.
     */
    private static final PersistentCookieStore cookieStore = new PersistentCookieStore(AppContext.getInstance());
    /**
     * Shared by all header setters and read by takeHeaders, only while the ApiClient class lock is
     * held; the LinkedHashMap keeps headers in insertion order.
     */
    private static final Map<String, String> headers = new LinkedHashMap<>();
    /** Content type chosen by setJsonAuthorization, for the next call only. */
    private static String contentType;

    static {
        client.setUserAgent("Android");
        syncClient.setUserAgent("Android");
        client.setCookieStore(cookieStore);
        syncClient.setCookieStore(cookieStore);
    }

    public interface Listener {
    }

    private static String loadBase() {
        try {
            InputStream in = AppContext.getInstance().getAssets().open("api.properties");
            Properties properties = new Properties();
            properties.load(in);
            in.close();
            return properties.getProperty("api.base");
        } catch (Exception e) {
            throw new IllegalStateException("api.properties: api.base missing", e);
        }
    }

    // ---- header setters ----

    /** Bearer token, app code and user agent: the calls of a logged-in user. */
    public static synchronized void setAuthorizationHeaders() {
        // Clearing first drops whatever an earlier setter put in; the bearer goes in before code,
        // so Authorization comes first in the Header array.
        headers.clear();
        putBearer();
        headers.put("code", AppContext.getInstance().getAppSignature());
    }

    /** App code only: tourist calls. */
    public static synchronized void setCodeHeader() {
        // No Authorization here, even when a token is stored.
        headers.clear();
        headers.put("code", AppContext.getInstance().getAppSignature());
    }

    /** Bearer token only: the user endpoints of the data host. */
    public static synchronized void setSyncAuthorization() {
        // Unlike setAuthorizationHeaders, the code header is left out.
        headers.clear();
        putBearer();
    }

    /** The authorization headers plus the content type of the next call. */
    public static synchronized void setJsonAuthorization(String type) {
        setAuthorizationHeaders();
        // Applied by the next takeHeaders call only and then reset, while the authorization
        // headers stay for later calls.
        contentType = type;
    }

    public static synchronized void setRawHeaders() {
        // Same headers as setAuthorizationHeaders; a content type still pending from
        // setJsonAuthorization is kept.
        setAuthorizationHeaders();
    }

    /**
     * Not synchronized itself; every caller holds the class lock. It only adds or overwrites
     * Authorization: with a null or empty token nothing is put, and an Authorization already in
     * the map stays.
     */
    private static void putBearer() {
        String token = AppContext.getInstance().getAccessToken();
        if (token != null && token.length() > 0) {
            headers.put("Authorization", "Bearer " + token);
        }
    }

    /**
     * Builds one request's headers from a copy, so a setter running afterwards cannot change a
     * request already started. The pending content type moves into the copy and is cleared: after
     * setJsonAuthorization("application/json") with token "t", the call sends Authorization
     * "Bearer t", code and Content-Type, and the following call sends only the first two.
     */
    private static synchronized Header[] takeHeaders() {
        Map<String, String> copy = new LinkedHashMap<>(headers);
        if (contentType != null) {
            copy.put("Content-Type", contentType);
            contentType = null;
        }
        Header[] result = new Header[copy.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            result[i++] = new BasicHeader(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /** Hands the session cookies of the clients on to the WebViews. */
    public static void syncCookies() {
        // Only name=value is handed on, under the cookie's domain; path, expiry and secure flags
        // are not passed. flush writes the manager's cookies to storage at once.
        CookieManager manager = CookieManager.getInstance();
        for (Cookie cookie : cookieStore.getCookies()) {
            manager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }
        manager.flush();
    }

    // ---- requests ----

    private static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // Headers are taken when the request starts, not when the setter ran; params may be null,
        // as the path-only getters pass.
        client.get(AppContext.getInstance(), url, takeHeaders(), params, handler);
    }

    private static void postJson(String url, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        // The entity is the request body, sent with the JSON content type given here.
        client.post(AppContext.getInstance(), url, takeHeaders(), entity, "application/json", handler);
    }

    private static void postForm(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        // With a null content type, loopj takes the content type of the body it builds from
        // params.
        client.post(AppContext.getInstance(), url, takeHeaders(), params, null, handler);
    }

    public static void getFromTv(String path, AsyncHttpResponseHandler handler) {
        get(TV + path, null, handler);
    }

    public static void getFromTvWithParams(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        get(TV + path, params, handler);
    }

    public static void postJsonToTv(String path, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        postJson(TV + path, entity, handler);
    }

    public static void postFormToTv(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        postForm(TV + path, params, handler);
    }

    public static void deleteFromTv(String path, AsyncHttpResponseHandler handler) {
        // No body or params; the current headers are taken as for the other calls.
        client.delete(AppContext.getInstance(), TV + path, takeHeaders(), handler);
    }

    public static void postFormWithHeaders(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        // Same host, url building and headers as postFormToTv.
        postForm(TV + path, params, handler);
    }

    public static void getFaq(int id, AsyncHttpResponseHandler handler) {
        get(FAQ + id, null, handler);
    }

    public static void getFromData(String path, AsyncHttpResponseHandler handler) {
        get(DATA + path, null, handler);
    }

    public static void postJsonToData(String path, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        postJson(DATA + path, entity, handler);
    }

    public static void putJson(String path, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        // PUT to the data host with a JSON body and the current headers.
        client.put(AppContext.getInstance(), DATA + path, takeHeaders(), entity, "application/json", handler);
    }

    public static void postFormToAuth(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        postForm(AUTH + path, params, handler);
    }

    public static void getFromAuth(String path, AsyncHttpResponseHandler handler) {
        get(AUTH + path, null, handler);
    }

    /** Blocks the calling thread until the handler has run. */
    public static void postFormToSync(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        // Goes to the auth host through the blocking client and skips takeHeaders, so neither the
        // header map nor a pending content type affects it, and that content type stays pending
        // for the next async call.
        syncClient.post(AppContext.getInstance(), AUTH + path, params, handler);
    }

    public static void getFromRaw(String path, AsyncHttpResponseHandler handler) {
        get(RAW + path, null, handler);
    }

    /** Statistics of a logged-in user: always sent with the current token. */
    public static void postJsonToAuthApi(String path, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        // Writes the current token into the shared map, where it stays for later calls until a
        // setter clears the map; the other headers already there are sent too. The lock is
        // released before postJson, which takes it again in takeHeaders.
        synchronized (ApiClient.class) {
            putBearer();
        }
        postJson(API + path, entity, handler);
    }

    public static void postJsonWithHeaders(String path, ByteArrayEntity entity, AsyncHttpResponseHandler handler) {
        // Sends whatever headers the last setter left, without putting the current token in.
        postJson(API + path, entity, handler);
    }
}
