/*
 * Builds the app's HTTP requests for login and token refresh, registration and passwords, content,
 * ads and usage statistics, and hands each one to a static ApiClient send method with the caller's
 * loopj response handler, which gets the result asynchronously. Most methods first call one
 * ApiClient header setter: setAuthorizationHeaders, setCodeHeader, setSyncAuthorization,
 * setJsonAuthorization or setRawHeaders. They then build a path, a RequestParams form or a
 * fastjson JSON body wrapped in a ByteArrayEntity. In every method that calls a setter, the setter
 * runs before the send call. The report methods fill one JSONObject with common device and app
 * fields plus event fields, read at call time from the AppContext singleton, DeviceUtil and
 * ChildStageUtil. Most finish in sendJsonObject, which posts a one-element JSON array at once;
 * four go through cacheStatistics, which keeps a queue under the preference key "statistics".
 */
package com.qh.tesla.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.util.ChildStageUtil;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiRequests {

    /**
     * 登录
     *
     * @param userName 用户名
     * @param password 密码
     */
    public static void loginByPassword(final String userName, String password, AsyncHttpResponseHandler handler) {
        // Builds the OAuth password-grant form for oauth/token with isAutoLogin set to "0";
        // loginByMobile sends "1" and replaces username and password with a mobile number and
        // activation codes. The same fixed client_id literal appears in loginByPassword,
        // loginByMobile, refreshToken and refreshTokenV2, so a change to it has to be made in all
        // four.
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("password", password);
        params.put("username", userName);
        params.put("isAutoLogin", "0");
        params.put("client_id", "qh-tesla-app");
        // No header setter runs before this post, unlike most content requests; the form itself
        // carries the credentials, and the handler receives whatever oauth/token answers.
        ApiClient.postFormToAuth("oauth/token", params, handler);
    }
    /**
     * 登录
     *
     * @param mobile 电话号码
     */
    public static void loginByMobile(String mobile, String activeCode, String from, AsyncHttpResponseHandler handler) {
        // Mobile login still sends grant_type "password" but has no password or username field;
        // the user is identified by mobile, activeCode and subactiveCode, and subactiveCode is
        // taken from the from argument.
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("client_id", "qh-tesla-app");
        params.put("mobile", mobile);
        params.put("isAutoLogin", "1");
        params.put("activeCode", activeCode);
        params.put("subactiveCode", from);
        ApiClient.postFormToAuth("oauth/token", params, handler);
    }

    /**
     * 刷新token
     */
    public static void refreshToken(AsyncHttpResponseHandler handler) {
        // The refresh token is read from the AppContext singleton when this method is called, so
        // it must already be stored there before a refresh is requested; the form carries whatever
        // getRefreshToken returns at that moment.
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", AppContext.getInstance().getRefreshToken());
        params.put("client_id", "qh-tesla-app");
        ApiClient.postFormToAuth("oauth/token", params, handler);
    }
    /**
     * 刷新token
     */
    public static void refreshTokenV2(TextHttpResponseHandler handler) {
        // Same form body as refreshToken, but sent through postFormToSync with a TextHttpResponseHandler.
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", AppContext.getInstance().getRefreshToken());
        params.put("client_id", "qh-tesla-app");
        // Within this class, refreshTokenV2 is the only caller of postFormToSync; the form is
        // field-for-field the same as the one in refreshToken.
        ApiClient.postFormToSync("oauth/token", params, handler);
    }

    /**
     * 获取分类推荐
     *
     * @param categoryName 分类名称
     */
    public static void getRecommends(String categoryName, String userGroup, AsyncHttpResponseHandler handler) {
        // The whole request sits inside the try because URLEncoder.encode declares
        // UnsupportedEncodingException. Java requires every platform to support UTF-8, so in
        // practice the catch is never entered. If it were entered, no request would go out and the
        // handler would never be called.
        try {
            ApiClient.setAuthorizationHeaders();
            // Only the category name is encoded, and it uses form encoding. A name such as "a b"
            // becomes "a+b", and non-ASCII characters become percent-escaped UTF-8 bytes before
            // the name is placed into category/%s/recommends.
            String path = String.format("category/%s/recommends", URLEncoder.encode(categoryName, "utf-8"));
            // userGroup is appended to the query without encoding, so the caller must pass text
            // that is already valid in a URL. A null userGroup is turned into the four letters
            // "null" by string concatenation.
            String params = "?yearsMonth=" + userGroup;
            // Path and query are joined into one string, and getFromTv receives no separate
            // parameter object.
            ApiClient.getFromTv(path + params , handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分类推荐
     *
     * @param categoryName 分类名称
     */
    public static void getRecommendsByDelivery(String categoryName, String deliveryTime, String userGroup, AsyncHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            String path = String.format("category/%s/recommends", URLEncoder.encode(categoryName, "utf-8"));
            // Same path as getRecommends with one extra query pair. For userGroup "A" and
            // deliveryTime "B" the URL tail is ?yearsMonth=A&deliveryTime=B; both values are
            // appended as they are, without encoding.
            String params = "?yearsMonth=" + userGroup + "&deliveryTime=" + deliveryTime;
            ApiClient.getFromTv(path + params , handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查手机号是否已注册
     *
     * @param mobile 电话号码
     */
    public static void checkMobileRegistered(String mobile, AsyncHttpResponseHandler handler) {
        // No header setter is called before this GET, and the mobile number goes into the query as
        // given.
        String path = "register/check?mobile=" + mobile;
        ApiClient.getFromData(path, handler);
    }


    /**
     * 获取验证码
     */
    public static void getCaptcha(AsyncHttpResponseHandler handler) {
        String path = "captcha";
        ApiClient.getFromData(path, handler);
    }

    /**
     * 获取验证码
     */
    public static void fetchCaptcha(AsyncHttpResponseHandler handler) {
        // Differs from getCaptcha only in its path, captcha/get instead of captcha. Neither method
        // sets headers of its own before calling getFromData.
        String path = "captcha/get";
        ApiClient.getFromData(path, handler);
    }

    /**
     * 注册
     *
     * @param mobile 手机
     */
    public static void registerUser(String mobile, String captcha, String subActiveCode, AsyncHttpResponseHandler handler) {
        // The JSON body is built with fastjson's JSONObject. Here clientId comes from the
        // subActiveCode argument, whereas sendSmsCode puts the fixed client id string in the same
        // key.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("mobile", mobile);
            paramsJson.put("captcha", captcha);
            paramsJson.put("clientId", subActiveCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // entity stays null only if getBytes throws, which cannot happen for UTF-8. The
        // Content-Type header is attached to the entity itself rather than set through an
        // ApiClient header setter.
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "register";
        // Registration goes to the data service through postJsonToData, with no authorization
        // setter called first.
        ApiClient.postJsonToData(path, entity, handler);
    }

    /**
     * 获取用户密码
     */
    public static void registerPassword(TextHttpResponseHandler handler) {
        // A plain GET on register/password with no body and no header setter, even though the
        // other register calls in this class post JSON.
        String path = "register/password";
        ApiClient.getFromData(path, handler);
    }

    /**
     * 激活用户
     */
    public static void activateAccount(String activeNum, TextHttpResponseHandler handler) {
        JSONObject paramsJson = new JSONObject();
        try {
            // The single argument activeNum travels under the JSON key "password", so the whole
            // body is {"password": activeNum}.
            paramsJson.put("password", activeNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "register/active";
        ApiClient.postJsonToData(path, entity, handler);

    }

    /**
     * 重置密码
     *
     * @param captcha2 验证码
     * @param mobile   手机号
     */
    public static void resetPassword(String mobile, String captcha2, TextHttpResponseHandler handler) {
        // All three values are GET query parameters, concatenated without encoding, and isTesla is
        // always the literal "1". For mobile M and captcha C the path is
        // user/password?mobile=M&captcha=C&isTesla=1.
        String url = "user/password?mobile=" + mobile + "&captcha=" + captcha2 + "&isTesla=" + "1";
        ApiClient.getFromData(url, handler);
    }

    /**
     * 获取短信验证码
     */
    public static void sendSmsCode(String mobile, TextHttpResponseHandler handler) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("mobile", mobile);
            // clientId is the fixed client id literal, not a caller argument; it matches the
            // client_id sent in the token requests.
            paramsJson.put("clientId", "qh-tesla-app");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "register/sendSMSCode";
        ApiClient.postJsonToData(path, entity, handler);
    }

    /**
     * 重置密码
     */
    public static void setPassword(String password, String captchaToken, TextHttpResponseHandler handler) {
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("password", password);
            // captchaToken is sent under "activeCode". This POST to user/password is one of three
            // uses of that path: resetPassword GETs it with query values, and changePassword PUTs
            // old and new passwords to it.
            paramsJson.put("activeCode", captchaToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "user/password";
        ApiClient.postJsonToData(path, entity, handler);
    }

    /**
     * 获取收藏列表
     */
    public static void getCollectionMedias( TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // String.format without arguments just returns "collection/medias", so the path is fixed.
        String url = String.format("collection/medias");
        ApiClient.getFromTv(url, handler);
    }

    /**
     * 根据ID删除收藏
     */
    public static void getCollectionMedia(int id, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // Despite its get prefix, this method sends a DELETE through deleteFromTv. The int id is
        // formatted with %s, so id 42 gives collection/42/media.
        String url = String.format("collection/%s/media", id);
        ApiClient.deleteFromTv(url, handler);
    }

    /**
     * 加入收藏
     */
    public static void addCollection(int collectionId, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            // The id is stored as a JSON number, giving a body of {"medPubId": 42} for id 42, and
            // it is posted to collection on the TV service after the authorization headers are
            // set.
            paramsJson.put("medPubId", collectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "collection";
        ApiClient.postJsonToTv(path, entity, handler);
    }

    /**
     * 根据分类和版本获取专辑
     */
    public static void getAlbumsByVersion(String categoryName, String yearMonths,String versionList,String versionMark,  AsyncHttpResponseHandler handler) {
        try {
            // Unlike getRecommends, the query values travel in a RequestParams object handed to
            // getFromTvWithParams instead of being concatenated into the path. The versionList
            // argument is sent under the key purchaseTime, not under a key of its own name.
            RequestParams params = new RequestParams();
            params.put("yearMonths", yearMonths);
            params.put("purchaseTime", versionList);
            params.put("versionMark", versionMark);

            ApiClient.setAuthorizationHeaders();
            // Only the category name is form-encoded into the path; the three query values stay in
            // params.
            String path = String.format("category/%s/albums/multi/version", URLEncoder.encode(categoryName, "utf-8"));
            ApiClient.getFromTvWithParams(path, params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步用户版本历史
     */
    public static void syncHistoryVersion(TextHttpResponseHandler handler) {
        // Two setters run here, setSyncAuthorization and then setJsonAuthorization with
        // "application/json"; getHistoryVersionRound calls only the first before GETting a related
        // path on the same data service.
        ApiClient.setSyncAuthorization();
        ApiClient.setJsonAuthorization("application/json");
        String path = "user/newHistoryVersion";
        ApiClient.getFromData(path, handler);
    }

    /**
     * 在app展示广告
     */
    public static void getCategoryAdsBanner(String userGroup, TextHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            // userGroup, not a category name, is encoded into the category/%s/ads path. The
            // position list 1,2,3,4,5 is a fixed literal; getTouristAds builds the same string by
            // concatenation.
            String path = String.format("category/%s/ads", URLEncoder.encode(userGroup, "utf-8"));
            String params = "?positions=1,2,3,4,5";
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * 在app展示广告
     */
    public static void getCategoryAdsSide(String userGroup, TextHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            // The category ad methods for positions 1 to 5, 6, 8, 10 and 11 share this path and
            // differ only in the positions value. Only the methods for positions 6 and 10 return
            // early on an empty userGroup.
            String path = String.format("category/%s/ads", URLEncoder.encode(userGroup, "utf-8"));
            String params = "?positions=8";
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取分类广告（位置10）
     */
    public static void getCategoryAdsPosition10(String userGroup, TextHttpResponseHandler handler) {
        try {
            // A null or empty userGroup returns before any header change or request, so the
            // handler is never called. TextUtils.isEmpty treats null and "" alike.
            if (TextUtils.isEmpty(userGroup)) {
                return;
            }
            ApiClient.setAuthorizationHeaders();
            String path = String.format("category/%s/ads", URLEncoder.encode(userGroup, "utf-8"));
            String params = "?positions=10";
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取分类广告（位置11）
     */
    public static void getCategoryAdsPosition11(String userGroup, TextHttpResponseHandler handler) {
        try {
            // There is no empty check here. A null userGroup makes URLEncoder.encode throw
            // NullPointerException, and the UnsupportedEncodingException catch does not handle it.
            ApiClient.setAuthorizationHeaders();
            String path = String.format("category/%s/ads", URLEncoder.encode(userGroup, "utf-8"));
            String params = "?positions=11";
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 用户反馈
     *
     * @param message 用户反馈
     */
    public static void sendFeedback(String message, int clintId, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            // The body pairs the message under "content" with the int clintId under "system",
            // stored as a JSON number.
            paramsJson.put("content", message);
            paramsJson.put("system", clintId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "feedback";
        ApiClient.postJsonToTv(path, entity, handler);

    }

    /**
     * 获取最新版本的app
     *
     * @param system 系统
     */
    public static void getAppLatest(String system, TextHttpResponseHandler handler) {
        // Uses setCodeHeader instead of the authorization setter; the tourist endpoints use the
        // same setter. The system string goes unencoded into apps/%s/latest, so "android" gives
        // apps/android/latest.
        ApiClient.setCodeHeader();
        String path = String.format("apps/%s/latest", system);
        ApiClient.getFromTv(path, handler);
    }


    /**
     * 根据分类获取公告
     */
    public static void getCategoryNotices(String category, TextHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            String path = String.format("category/%s/notices", URLEncoder.encode(category, "utf-8"));
            // The key here is the singular position, while the ad methods send positions.
            String params = "?position=1";
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 游客获取公告
     */
    public static void getTouristNotices(TextHttpResponseHandler handler) {
        // Tourist requests call setCodeHeader and never setAuthorizationHeaders, so they do not
        // depend on an access token being present.
        ApiClient.setCodeHeader();
        String path = "tourist/notices";
        ApiClient.getFromTv(path, handler);
    }

    public static void getTouristMediaById(int id, TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        // No path is built in this class; the id is passed straight to ApiClient.getFaq, which
        // forms the request itself.
        ApiClient.getFaq(id, handler);
    }

    /**
     * 根据分类获取体验套餐
     */
    public static void getExpackages(TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        // The GET here and the POST in postExpackageAge share the path category/expackage and the
        // setCodeHeader setter.
        String path = "category/expackage";
        ApiClient.getFromTv(path, handler);
    }

    /**
     * 提交用户年龄
     *
     * @param yearMonth
     */
    public static void postExpackageAge(String yearMonth, TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        JSONObject paramsJson = new JSONObject();
        try {
            // The yearMonth argument is sent under the key "age", so the body is {"age":
            // yearMonth}.
            paramsJson.put("age", yearMonth);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "category/expackage";
        ApiClient.postJsonToTv(path, entity, handler);

    }

    /**
     * 修改密码
     *
     * @param newPassword 新密码
     * @param oldPassword 旧密码
     */
    public static void changePassword(String newPassword, String oldPassword, TextHttpResponseHandler handler) {
        // setSyncAuthorization is the setter used by both PUT calls in this class, changePassword
        // and changeNickname.
        ApiClient.setSyncAuthorization();
        JSONObject paramsJson = new JSONObject();
        try {
            // The old password goes before the new one in the body; the JSON keys are oldPassword
            // and newPassword.
            paramsJson.put("oldPassword", oldPassword);
            paramsJson.put("newPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "user/password";
        // putJson receives only a relative path; which base service user/password resolves to is
        // decided inside ApiClient.
        ApiClient.putJson(path, entity, handler);
    }


    /**
     * 获取专辑下所有内容
     */
    public static void getAlbumMedias(int albumId, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // albumId is formatted with %s, so album 7 gives album/7/medias.
        String url = String.format("album/%s/medias", albumId);
        ApiClient.getFromTv(url, handler);
    }
    /**
     * 获取媒体播放信息（V2）
     */
    public static void getMediaPlayV2(String mediaId, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // The V2 play lookup uses the authorization setter and the TV service. getMediaPlay below
        // uses setRawHeaders and getFromRaw instead for the path without the /V2 suffix.
        String url = String.format("media/%s/play/V2", mediaId);
        ApiClient.getFromTv(url, handler);
    }
    /**
     * 获取媒体播放信息
     */
    public static void getMediaPlay(String mediaId, TextHttpResponseHandler handler) {
        ApiClient.setRawHeaders();
        // mediaId is a String and is inserted unencoded, so it must not contain characters that
        // need escaping in a path.
        String url = String.format("media/%s/play", mediaId);
        ApiClient.getFromRaw(url, handler);
    }

    //游客获取推荐专辑
    public static void getTouristRecommends(TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        String path = "tourist/recommends";
        ApiClient.getFromTv(path, handler);
    }

    //游客获取首页banner广告
    public static void getTouristAds(TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        String path = "tourist/ads";
        // The int literals are joined with commas to give ?positions=1,2,3,4,5, the same query
        // string that getCategoryAdsBanner writes as one literal.
        String params = "?positions=" + 1 + "," + 2 + "," + 3 + "," + 4 + "," + 5;
        ApiClient.getFromTv(path + params, handler);
    }

    /**
     * 修改昵称
     *
     * @param newNickname
     */
    public static void changeNickname(final String oldNickname, final String newNickname, TextHttpResponseHandler handler) {
        ApiClient.setSyncAuthorization();
        JSONObject paramsJson = new JSONObject();
        try {
            // Both the old and the new nickname are sent, as oldNickName and newNickName with a
            // capital N in "Name".
            paramsJson.put("oldNickName", oldNickname);
            paramsJson.put("newNickName", newNickname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "user/nickName";
        ApiClient.putJson(path, entity, handler);
    }

    //游客获取专辑
    public static void getTouristAlbums(TextHttpResponseHandler handler) {
        ApiClient.setCodeHeader();
        String path = "tourist/albums";
        ApiClient.getFromTv(path, handler);
    }

    public static void getCategoryAdsPosition6(String userGroup, TextHttpResponseHandler handler) {
        // Like the position 10 method, this returns before setting headers when userGroup is null
        // or empty, and the handler is never called.
        if (TextUtils.isEmpty(userGroup)){
            return;
        }
        try {
            ApiClient.setAuthorizationHeaders();
            String path = String.format("category/%s/ads", URLEncoder.encode(userGroup, "utf-8"));
            String params = "?positions=6" ;
            ApiClient.getFromTv(path + params, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频点播，发送播放时间统计
     *
     * @param playTime 播放时间
     */
    public static void reportVideoWatch(Context context, MediaPub mediaPub, int playTime, TextHttpResponseHandler handler) {
        // Unlike most report methods, this one ends in cacheStatistics rather than sendJsonObject.
        // The event is therefore stored in the preference queue and may be posted together with
        // earlier unsent events.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            // time is the current time minus 4000 milliseconds, so a call at 1,000,000 ms records
            // 996,000. reportSignIn, reportSignOut and reportLoginOut use the same offset.
            paramsJson.put("time", System.currentTimeMillis() - 4000);
            paramsJson.put("op", "watch-videos");
            // The numeric medPubId is turned into a string by concatenation with "", so the server
            // sees "15" rather than 15.
            paramsJson.put("target", mediaPub.getMedPubId() + "");
            // Only type 0 maps to "video"; any other value, including 1 or -1, is reported as
            // "audio".
            paramsJson.put("resultType", mediaPub.getType() == 0 ? "video" : "audio");
            paramsJson.put("resultTime", playTime);
            paramsJson.put("resultUserInfo", AppContext.getInstance().getUserSub());
            paramsJson.put("resultName", mediaPub.getName());
            // Only the exact empty string skips formatting and gives resultDate "". Any other
            // value, null included, is passed to TimeUtil.formatYearMonth.
            if(!"".equals(mediaPub.getYearMonth())){
                paramsJson.put("resultDate", TimeUtil.formatYearMonth(mediaPub.getYearMonth()));
            }else {
                paramsJson.put("resultDate", "");
            }

            // The versions "游客" and "非会员" are both reported as "体验专区"; every other version string,
            // null included, is put through unchanged.
            if ("游客".equals(mediaPub.getVersion()) || "非会员".equals(mediaPub.getVersion())) {
                paramsJson.put("resultVersion", "体验专区");
            } else {
                paramsJson.put("resultVersion", mediaPub.getVersion());
            }
            // devm and devs carry the device model and "Android " plus the OS version. The same
            // two fields are added to almost every statistics body in this class.
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cacheStatistics(context, handler, paramsJson);
    }

    /**
     * 登录的统计
     */
    public static void reportSignIn(Context context, TextHttpResponseHandler handler) {
        // Returns without calling the handler when there is no access token. The check is for null
        // only, so an empty-string token still continues and sets headers.
        if (AppContext.getInstance().getAccessToken() == null) return;
        ApiClient.setAuthorizationHeaders();

        JSONObject paramsJson = new JSONObject();
        try {
            // The sign-in body has only time, op and the two device fields; reportSignOut differs
            // only in op, "sign-out".
            paramsJson.put("time", System.currentTimeMillis() - 4000);
            paramsJson.put("op", "sign-in");
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued through cacheStatistics like reportVideoWatch, so without network the sign-in
        // event is kept in preferences instead of being sent.
        cacheStatistics(context, handler, paramsJson);
    }

    /**
     * 登出的统计
     */
    public static void reportSignOut(Context context, TextHttpResponseHandler handler) {
        if (AppContext.getInstance().getAccessToken() == null) return;
        ApiClient.setAuthorizationHeaders();

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("time", System.currentTimeMillis() - 4000);
            paramsJson.put("op", "sign-out");
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cacheStatistics(context, handler, paramsJson);
    }

    /*
        * 激活率
        *
        * */
    public static void reportActivationRate(Context context, String appVersion, long installTime, TextHttpResponseHandler handler) {
        // Sets no authorization headers and takes both appVersion and installTime from the caller.
        // installTime is sent as time, and both personVersion fields are empty strings.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", appVersion);
            paramsJson.put("op", "activation-rate");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", installTime);
            paramsJson.put("personVersion", "");
            paramsJson.put("personVersionType", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // sendJsonObject still chooses the endpoint by token: data when a non-empty access token
        // exists, any/data otherwise.
        sendJsonObject(handler, paramsJson);
    }

    /*
    * 活跃统计
    * */
    public static void reportActive(long installTime, long timeTmp, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            // appVersion is read from AppContext here, whereas reportActivationRate takes it as an
            // argument.
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "active");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", installTime);
            // Two timestamps are sent: installTime as time, and the caller's timeTmp under the key
            // timeTemp.
            paramsJson.put("timeTemp", timeTmp);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);

    }
    /*
        * 使用与启动统计
        * */
    public static void reportUseAndStart(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        // The current time is formatted with DateUtil.formatHour and parsed back with parseHour.
        // The resulting Long is sent under both time and timestamp, so the two fields always hold
        // the same value.
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "use-And-Start");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);

    }
    /*
 * 注册用户
 * */
    public static void reportRegisterCount(long time, TextHttpResponseHandler handler) {

        // Sets no authorization headers, and both personVersion fields are fixed to "非会员" instead
        // of being read from ChildStageUtil.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "register-count");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("personVersion", "非会员");
            paramsJson.put("personVersionType", "非会员");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }
    /*
 * 登陆量
 *
 * */
    public static void reportLoginCount(long time, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            // The op is "login-count", the same as in reportLoginCountWithUser, but this body has
            // no module, no personVersionType and no userid. personVersion is sent exactly as
            // getCurrentStage returns it.
            paramsJson.put("op", "login-count");
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }
    /*
  * 用户数统计
  * */
    public static void reportUserCount(long time, String date, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // The stage is read once into member and only used for the member flag below;
        // personVersion and personVersionType call ChildStageUtil again.
        String member = ChildStageUtil.getCurrentStage();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "user-count");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            // equals("") gives member "0" only when the stage is exactly the empty string; any
            // other stage, such as "A", gives "1".
            if (member.equals("")){
                paramsJson.put("member", "0");
            } else {
                paramsJson.put("member", "1");
            }
            paramsJson.put("date",date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }


    /*
    * 视频播放量/音频播放量
     */
    public static void reportMediaPlay(final String type, MediaPub mediaPub,
                                        String mediaType, String sourceName, String sourceId,
                                       String definition,
                                        TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        // formatDayStart and parseDayStart round-trip the current time through DateUtil. The
        // parsed Long becomes time, so every event from this method on one day carries the value
        // those helpers return.
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            // monthNumber, mediaName and mediaId come from the MediaPub. The numeric getId is
            // turned into a string by concatenation with "".
            paramsJson.put("monthNumber", mediaPub.getYearMonth());
            paramsJson.put("mediaName", mediaPub.getName());
            paramsJson.put("mediaId", mediaPub.getId()+"");
            paramsJson.put("sourceType", mediaType);
            paramsJson.put("sourceId", sourceId);
            paramsJson.put("sourceName", sourceName);
            // definition is added only when type equals "video-play-quantity" exactly. deviceid is
            // added for any type containing "video", so a type such as "video-x" gets deviceid but
            // no definition.
            if ("video-play-quantity".equals(type)) {
                paramsJson.put("definition", definition);
            }
            if (type.contains("video")){
                // deviceid is the JPush registration ID for the application context, as read at
                // the time of the call.
                paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            }
            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaPlay: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /*
  * 收藏统计
   */
    public static void reportMediaCollection(final String type, long time, String monthNumber,
                                       String mediaName, String mediaId, int sourceLocation,
                                       TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("monthNumber", monthNumber);
            paramsJson.put("mediaName", mediaName);
            paramsJson.put("mediaId", mediaId);
            int sourceType=0;
            // A sourceLocation above AppContext.maxSize gives sourceType 1 and a sourceId equal to
            // the distance past maxSize; otherwise sourceType is 0 and sourceId is the location
            // itself. If maxSize were 100, location 105 would give type 1 and id 5, and location
            // 100 would give type 0 and id 100.
            if(sourceLocation>AppContext.maxSize){
                sourceType=1;
            }
            paramsJson.put("sourceType", sourceType);
            int sourceId;
            if(sourceLocation>AppContext.maxSize){
                sourceId=sourceLocation-AppContext.maxSize;
            }else{
                sourceId=sourceLocation;
            }
            paramsJson.put("sourceId", sourceId);
            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaCollection: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /*
 * 离线下载统计
  */
    public static void reportMediaDownload(final String type, long time, String monthNumber,
                                            String mediaName, String mediaId, String sourceType,
                                            String sourceName, String sourceId,
                                           TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("monthNumber", monthNumber);
            paramsJson.put("mediaName", mediaName);
            paramsJson.put("mediaId", mediaId);
            // Unlike reportMediaCollection, sourceType and sourceId are passed in as strings and
            // are not derived from a location.
            paramsJson.put("sourceType", sourceType);
            paramsJson.put("sourceId", sourceId);

            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaDownload: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    public static void reportAgeGroup (final String type, String ageGroup, long time,
                                       TextHttpResponseHandler handler) {
        // The op comes from the caller. The body has no date field, and the age group is placed
        // after time.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("time", time);
            paramsJson.put("ageGroup",ageGroup);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    public static void reportAdClick(long time,String adId, String adName,
                                       TextHttpResponseHandler handler) {
        // The body has no module key. It sends personVersion and the label unsubstituted, and the
        // label uses the key "personVersion-type", not the personVersionType key used by
        // reportAdClickDetail.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "ad-click");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersion-type", ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("adId", adId);
            paramsJson.put("adName", adName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 广告点击，详细的统计
     *
     * @param time          点击时间
     * @param adId          广告id
     * @param personVersion     用户属于哪个版本
     * @param personVersionType     用户属于哪个版本的子版本
     */
    public static void reportAdClickDetail(long time, String adId, String adName, String personVersion, String personVersionType,TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "ad-click");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            // The fallback applies only to null arguments; an empty string passed by the caller is
            // sent as it is. The same rule holds for personVersionType below.
            if(personVersion==null){
                paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            }else{
                paramsJson.put("personVersion", personVersion);
            }
            if(personVersionType==null){
                paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            }else{
                paramsJson.put("personVersionType", personVersionType);
            }
            paramsJson.put("adId", adId);
            paramsJson.put("adName", adName);

            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 错误收集
     *
     * @param time          错误发生时的时间
     * @param errorDetail   错误详情
     * @param errorType     错误类型
     * @param carrierOperator 运营商
     * @param personVersion     用户属于哪个版本
     * @param personVersionType     用户属于哪个版本的子版本
     */
    public static void reportErrorCollect(long time, String errorDetail, String errorType, String carrierOperator, String personVersion, String personVersionType, TextHttpResponseHandler handler) {

        JSONObject paramsJson = new JSONObject();
        // The stage is read before the try and used only for the member flag, while personVersion
        // and personVersionType come from the caller unchanged.
        String currentStage = ChildStageUtil.getCurrentStage();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", personVersion);
            paramsJson.put("personVersionType", personVersionType);
            // The op depends on the token: a non-null, non-empty access token gives
            // "error-collect", and anything else gives "error-collect-any".
            if (null != AppContext.getInstance().getAccessToken() && !AppContext.getInstance().getAccessToken().equals("")) {
                paramsJson.put("op", "error-collect");
            } else {
                paramsJson.put("op", "error-collect-any");
            }
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("errorDetail", errorDetail);
            paramsJson.put("errorType", errorType);
            // member is "0" only when the current stage equals ""; any other stage gives "1".
            if (currentStage.equals("")) {
                paramsJson.put("member", "0");
            } else {
                paramsJson.put("member", "1");
            }
            // A null carrierOperator becomes "" so the carrieroperator key is always present; the
            // key is written all in lower case.
            if (carrierOperator == null) {
                paramsJson.put("carrieroperator", "");
            } else {
                paramsJson.put("carrieroperator", carrierOperator);
            }

            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Authorization headers are set only after the body is built and only when a token exists.
        // sendJsonObject then applies the same token test to choose between data and any/data.
        if (null != AppContext.getInstance().getAccessToken() && !AppContext.getInstance().getAccessToken().equals("")) {
            ApiClient.setAuthorizationHeaders();
        }
        sendJsonObject(handler, paramsJson);
    }

    //登陆量（带用户数）
    public static void reportLoginCountWithUser(long time, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "login-count");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            // Same op as reportLoginCount, but with module, personVersionType and userid included.
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 视频/音频播放时长统计
     */
    public static void reportMediaPlayTime(final String type, MediaPub mediaPub, String mediaType,
                                           String sourceName, String sourceId, String definition,int videoTime, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            // The caller's videoTime is the played time and goes under playtime; the media's total
            // duration goes under audioTime or videoTime further down.
            paramsJson.put("playtime", videoTime);
            // For the source name "精选", monthNumber comes from the stored "maxMonth" preference
            // when that is non-empty. Otherwise, and for every other source, it is the media's
            // year-month.
            if ("精选".equals(sourceName)) {
                String maxMonth = PreferenceUtil.getString(AppContext.getAppContext(), "maxMonth", "");
                if (TextUtils.isEmpty(maxMonth)) {
                    paramsJson.put("monthNumber", mediaPub.getYearMonth());
                } else {
                    paramsJson.put("monthNumber", maxMonth);
                }
            } else {
                paramsJson.put("monthNumber", mediaPub.getYearMonth());
            }
            paramsJson.put("mediaName", mediaPub.getName());
            paramsJson.put("mediaId", mediaPub.getId()+"");
            paramsJson.put("sourceType", mediaType);
            paramsJson.put("sourceId", sourceId);
            paramsJson.put("sourceName", sourceName);
            // A type containing "audio" sends the duration as audioTime, and every other type
            // sends it as videoTime. definition is added only when the type contains "video", so a
            // type with neither word gets videoTime but no definition.
            if (type.contains("audio")){
                paramsJson.put("audioTime", mediaPub.getDuration());//视频/音频总时长
            }else {
                paramsJson.put("videoTime", mediaPub.getDuration());
            }
            if (type.contains("video")){
                paramsJson.put("definition", definition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This payload is logged at error level, while the related play-count methods log at info
        // level.
        Log.e("ApiHttpClient", "statisticMediaPlayTime: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 用户使用峰值时间统计
     */
    public static void reportPeakTime(long time, String monthNumber,TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "peak-time");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("monthNumber", monthNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 视频清晰度统计
     */
    public static void reportVideoDefinition(long time, String monthNumber, String definition,
                                             int sourceLocation, String mediaId , TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "video-definition");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("monthNumber", monthNumber);
            paramsJson.put("definition", definition);
            paramsJson.put("mediaId", mediaId);
            // Same location mapping as reportMediaCollection. A sourceLocation above
            // AppContext.maxSize gives type 1 and an id offset by maxSize; otherwise type 0 and
            // the raw location.
            int type=0;
            if(sourceLocation>AppContext.maxSize){
                type=1;
            }
            paramsJson.put("sourceType", type);
            int sourceId;
            if(sourceLocation>AppContext.maxSize){
                sourceId=sourceLocation-AppContext.maxSize;
            }else{
                sourceId=sourceLocation;
            }
            paramsJson.put("sourceId", sourceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /*
    * 看完人数
    *
    *
    * */
    public static void reportWatchedPerson(String monthNumber, long time, String personVersion, String openTime, String completeTime, String completeFlag, String album, String albumId, TextHttpResponseHandler handler){

        // This body has no module key. personVersion and the completion fields are taken from the
        // caller exactly as passed.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try{
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "wathched-person");
            paramsJson.put("monthNumber", monthNumber);
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", personVersion);
            paramsJson.put("openTime", openTime);
            paramsJson.put("completeTime", completeTime);
            paramsJson.put("completeFlag", completeFlag);
            paramsJson.put("album", album);
            paramsJson.put("albumId", albumId);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);

    }
    /*
    * 发送统计信息
    *
    * */
    public static void sendStatistics(TextHttpResponseHandler handler,String statistics) {
        // Takes an already serialized string, so the caller decides whether it is one object or an
        // array. Only the encoding and the token-based choice of endpoint happen here.
        ApiClient.setAuthorizationHeaders();
        // content-type
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity(statistics.getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The endpoint rule is the same as in sendJsonObject: data through postJsonToAuthApi when
        // a non-empty token exists, otherwise any/data through postJsonWithHeaders.
        if (null!=AppContext.getInstance().getAccessToken()&&!AppContext.getInstance().getAccessToken().equals("")) {
            ApiClient.postJsonToAuthApi("data", entity, handler);
        } else {
            ApiClient.postJsonWithHeaders("any/data", entity, handler);
        }

    }

    /*
   * 退出登录统计
   *
   * */
    public static void reportLoginOut( TextHttpResponseHandler handler){
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try{
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "login-out");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            // time is set last and uses the same four-second offset as reportSignIn and
            // reportSignOut.
            paramsJson.put("time", System.currentTimeMillis() - 4000);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);

    }
    /**
     * 发送统计信息，有缓存策略的
     *
     * @param paramsJson json数据
     */
    public static void saveStatistics(Context context, JSONObject paramsJson,TextHttpResponseHandler handler) {
        // Returns without calling the handler when the access token is null. Otherwise the
        // caller's ready-made JSON is queued through cacheStatistics with the authorization
        // headers set.
        if (AppContext.getInstance().getAccessToken() == null) return;
        ApiClient.setAuthorizationHeaders();

        cacheStatistics(context, handler, paramsJson);
    }

    /**
     * 使用设备暂时缓存，适当条件发送未成功的数据
     *
     * @param paramsJson json数据
     */
    private static void cacheStatistics(Context context, TextHttpResponseHandler handler, JSONObject paramsJson){
        // cache holds only the new event and is used only when the stored queue is empty.
        List<JSONObject> cache = new ArrayList<>();
        cache.add(paramsJson);

        // Network availability decides between sending now and only storing. Without network the
        // event is appended to the stored queue and no request is made, so the handler is not
        // called.
        if (DeviceUtil.isNetworkAvailable()) {
            // 从本地缓存读取数据
            String str = PreferenceUtil.getString(context,
                    "statistics", "[]");

            // The stored queue is read under the key "statistics", with "[]" when nothing is
            // stored yet, and parsed into a list.
            List<JSONObject> list = JsonUtil.parseList(str);
            String json = "";
            // Empty queue: the stored value and the request body are both the one-element list
            // holding just the new event.
            if (list.size() == 0) {
                json = JsonUtil.toJson(cache);
                PreferenceUtil.putPreference(context, "statistics", json);
            } else if (list.size() < 10) {
                list.add(paramsJson);
                json = JsonUtil.toJson(list);
                PreferenceUtil.putPreference(context, "statistics", json);
            } else {
                list.add(paramsJson);
                List<JSONObject> subList = list.subList(0, 10);
                json = JsonUtil.toJson(subList).toString();
                PreferenceUtil.putPreference(context, "statistics", JsonUtil.toJson(list));
            }

            // content-type
            ByteArrayEntity entity = null;
            try {
                entity = new ByteArrayEntity(json.getBytes("UTF-8"));
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The send always targets data through postJsonToAuthApi, with no fallback to
            // any/data, unlike sendJsonObject.
            ApiClient.postJsonToAuthApi("data", entity, handler);
        } else {

            // The offline branch reads and writes the same key, so events pile up until a later
            // call finds the network available.
            List<JSONObject> list = JsonUtil.parseList(PreferenceUtil.getString(context,
                    "statistics", "[]"));
            list.add(paramsJson);
            PreferenceUtil.putPreference(context, "statistics", JsonUtil.toJson(list));
        }
    }
    /**
     * 同步用户版本历史
     */
    public static void getHistoryVersionRound( TextHttpResponseHandler handler) {
        // Only setSyncAuthorization is called before this GET on
        // user/historyVersionWithDate/round.
        ApiClient.setSyncAuthorization();
        String path = "user/historyVersionWithDate/round";
        ApiClient.getFromData(path, handler);
    }
    /**
     * 获取token St
     */
    public static void getTokenSt( TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // Uses setAuthorizationHeaders rather than the sync setter, even though the request goes
        // to the data service.
        String path = "user/tokenSt/getSt";
        ApiClient.getFromData(path, handler);
    }

    /**
     * 根据分类获取每轮推荐
     *
     * @param categoryName 分类名称
     */
    public static void getRecommendsRound(String categoryName, AsyncHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            // Same shape as getRecommends, on the recommends/round path; the category name appears
            // both encoded in the path and unencoded in the query.
            String path = String.format("category/%s/recommends/round", URLEncoder.encode(categoryName, "utf-8"));
            String params = "?version =" + categoryName;
            ApiClient.getFromTv(path + params , handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据分类获取每轮专辑
     *
     * @param categoryName 分类名称
     */
    public static void getAlbumsRound(String categoryName, AsyncHttpResponseHandler handler) {
        try {
            ApiClient.setAuthorizationHeaders();
            // The album counterpart of getRecommendsRound, with the same query construction on the
            // albums/round path.
            String path = String.format("category/%s/albums/round", URLEncoder.encode(categoryName, "utf-8"));
            String params = "?version =" + categoryName;
            ApiClient.getFromTv(path + params , handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void postJsonUrl(String url, TextHttpResponseHandler handler) {
        // Despite its name, this method sends a GET through getFromAuth, after
        // setJsonAuthorization with "application/json". The url is passed through unchanged.
        ApiClient.setJsonAuthorization("application/json");
        ApiClient.getFromAuth(url, handler);
    }

    /**
     * 投屏播放成功统计
     *
     * @param podName     投屏设备名称
     * @param videoName   视频名称
     */
    public static void reportCastScreenPlaySuccess(final String podName, String videoId, String videoName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // Cast-screen events use the hour-based DateUtil round trip for time and timestamp, like
        // reportUseAndStart, rather than the day-based one.
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "cast-screen-play-success");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());

            paramsJson.put("cast-screen-device", podName);
            // The videoId argument is sent under "cast-screen-video-definition"; the device and
            // video name use the other two cast-screen keys.
            paramsJson.put("cast-screen-video-definition", videoId);
            paramsJson.put("cast-screen-video-name", videoName);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success and failure events are logged through LogUtil.logFatal, while the search
        // event uses logDebug.
        LogUtil.logFatal("ApiHttpClient", "shadowSuccessOpenStatistic: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 投屏搜索成功统计
     *
     * @param podName     投屏设备名称
     * @param videoName   视频名称
     */
    public static void reportCastScreenSearchSuccess(final String podName, String videoId, String videoName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "cast-screen-search-success");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());

            paramsJson.put("cast-screen-device", podName);
            paramsJson.put("cast-screen-video-definition", videoId);
            paramsJson.put("cast-screen-video-name", videoName);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.logDebug("shadowSearchSuccessOpenStatistic: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 投屏播放失败统计
     *
     * @param podName     投屏设备名称
     * @param videoName   视频名称
     */
    public static void reportCastScreenPlayFailure(final String podName, String videoId, String videoName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", "cast-screen-play-failure");
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());

            paramsJson.put("cast-screen-device", podName);
            paramsJson.put("cast-screen-video-definition", videoId);
            paramsJson.put("cast-screen-video-name", videoName);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.logFatal("ApiHttpClient", "shadowFaileOpenStatistic: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 广告信息
     */
    public static void getAdvertisement(int adId, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // adId is formatted with %s, so ad 9 gives advertisement/9/ad.
        String url = String.format("advertisement/%s/ad", adId);
        ApiClient.getFromTv(url, handler);
    }

    /**
     * 按日期获取用户版本历史
     */
    public static void reportHistoryVersionPlaceholder(TextHttpResponseHandler handler) {
        // Same path as getHistoryVersionRound but without any header setter, so it relies on
        // whatever headers ApiClient holds.
        String path = "user/historyVersionWithDate/round";
        ApiClient.getFromData(path, handler);
    }


    /**
     * 获取首页所有标签
     */
    public static void getTabLabels( TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // Fixed path with the authorization setter; tab/findAllLabels takes no arguments.
        String path = "tab/findAllLabels";
        ApiClient.getFromTv(path, handler);
    }

    /**
     * 获取首页标签下的列表(Vip版本)
     *
     * @param columnId 标签id
     */
    public static void getHomeTabVipMediaList(int columnId, TextHttpResponseHandler handler) {
        // Sets the form content type through setJsonAuthorization, because the list is sent as a
        // form field and not as a JSON body.
        ApiClient.setJsonAuthorization("application/x-www-form-urlencoded");

        List<JSONObject> list = new ArrayList<>();

        // Three AppContext maps keyed by group are read: year-months per group, version marks and
        // purchase times. Only the groups of the first map are iterated.
        Map<String, List<String>> groupLinkedHashMap =
                AppContext.getInstance().getCategoryMonthMap();

        Set<String> groups = groupLinkedHashMap.keySet();
        Map<String, List<String>> versionListMap =
                AppContext.getInstance().getMultiVersion();
        Map<String, List<String>> yearMonthsMap =
                AppContext.getInstance().getPurchaseTime();

        try {

            for (String group : groups) {
                List<String> versionList = versionListMap.get(group);
                List<String> yearMonths = yearMonthsMap.get(group);
                // One JSON entry is built for each year-month of each group, with the category and
                // yearsMonth filled in.
                for (int i = 0; i < groupLinkedHashMap.get(group).size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("category", group);
                    json.put("yearsMonth", groupLinkedHashMap.get(group).get(i));
                    if (yearMonths != null) {
                        for (String str : yearMonths) {
                            // Every purchase time containing the year-month overwrites the
                            // previous match, so the last matching entry wins. For year-month "X"
                            // and purchase times ["aX", "bX"] the entry gets "bX"; with no match
                            // the key is left out.
                            if (str.contains(groupLinkedHashMap.get(group).get(i))) {
                                json.put("purchaseTime", str);
                            }
                        }
                    }
                    // A null version list, like a null purchase list, just leaves the key out.
                    // versionMark follows the same rule that the last substring match wins.
                    if (versionList != null) {
                        for (String str : versionList) {
                            if (str.contains(groupLinkedHashMap.get(group).get(i))) {
                                json.put("versionMark", str);
                            }
                        }
                    }
                    list.add(json);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }


        // After all group entries, one fixed "非会员" entry is always appended with constant values,
        // so the list is never empty even when the maps hold no groups.
        JSONObject formerlyNot = new JSONObject();
        formerlyNot.put("category", "非会员");
        formerlyNot.put("yearsMonth", "201707");
        formerlyNot.put("purchaseTime", "");
        formerlyNot.put("versionMark", "201707");
        list.add(formerlyNot);

        RequestParams params = new RequestParams();
        params.put("labelId", columnId);
        // The list is serialized to a JSON string and sent as the single versionList form field
        // next to labelId.
        params.put("versionList", JsonUtil.toJson(list));
        Log.e("ApiHttpClient", "getHomeTabVIP: s=" + params);
        ApiClient.postFormWithHeaders("tab/label/mediaList", params, handler);
    }

    /**
     * 获取首页标签下的列表(游客版)
     *
     * @param labelId
     * @param handler
     */
    public static void getTouristLabelMediaList(int labelId, TextHttpResponseHandler handler) {
        ApiClient.setJsonAuthorization("application/x-www-form-urlencoded");

        List<JSONObject> list = new ArrayList<>();

        // The tourist variant sends only the fixed "非会员" entry, without purchaseTime or
        // versionMark, to tourist/label/mediaList.
        JSONObject formerlyNot = new JSONObject();
        formerlyNot.put("category", "非会员");
        formerlyNot.put("yearsMonth", "201707");

        list.add(formerlyNot);

        RequestParams params = new RequestParams();
        params.put("labelId", labelId);
        params.put("versionList", JsonUtil.toJson(list));
        Log.e("ApiHttpClient", "getHomeTabVIP: s=" + params);
        ApiClient.postFormWithHeaders("tourist/label/mediaList", params, handler);
    }

    /**
     * 获取首页标签下的列表(访客版)
     *
     * @param labelId
     * @param handler
     */
    public static void getVisitorLabelMediaList(int labelId, TextHttpResponseHandler handler) {
        ApiClient.setJsonAuthorization("application/x-www-form-urlencoded");

        List<JSONObject> list = new ArrayList<>();

        // Same body as getTouristLabelMediaList; only the path differs, visitor instead of
        // tourist.
        JSONObject formerlyNot = new JSONObject();
        formerlyNot.put("category", "非会员");
        formerlyNot.put("yearsMonth", "201707");

        list.add(formerlyNot);

        RequestParams params = new RequestParams();
        params.put("labelId", labelId);
        params.put("versionList", JsonUtil.toJson(list));

        Log.e("ApiHttpClient", "getHomeTabVIP: s=" + params);
        ApiClient.postFormWithHeaders("visitor/label/mediaList", params, handler);
    }

    /**
     * 获取最近更新的专辑（按版本获取）
     */
    public static void getRecentAlbum(String userGroup, String yearMonth, String versionMark, TextHttpResponseHandler handler) {
        ApiClient.setJsonAuthorization("application/json");

        JSONObject category = new JSONObject();
        JSONObject params = new JSONObject();
        // The category is a nested object {"cbsNumber": userGroup}, placed inside the outer body
        // next to yearsMonth and versionMark.
        category.put("cbsNumber", userGroup);
        params.put("yearsMonth", yearMonth);
        params.put("versionMark", versionMark);
        params.put("category", category);
        List<String> purchaseTimesList = AppContext.getInstance().getPurchaseTime()
                .get(userGroup);
        // The default purchaseTime is yearMonth twice followed by "0101", so "X" gives "XX0101".
        // It is kept only when login type is "E" and no stored purchase time contains yearMonth.
        String purchaseTime = yearMonth + yearMonth + "0101";
        // For any login type other than "E", purchaseTime is AppContext's userEmail, whatever that
        // holds. Only for "E" is the stored purchase list searched.
        if (!AppContext.getInstance().loginType.equals("E")) {
            purchaseTime = AppContext.getInstance().userEmail;
        } else if (purchaseTimesList != null) {
            for (String item : purchaseTimesList) {
                // Here the first purchase time containing yearMonth is taken and the loop breaks,
                // unlike getHomeTabVipMediaList, where the last match wins.
                if (item.contains(yearMonth)) {
                    purchaseTime = item;
                    break;
                }
            }
        }
        params.put("purchaseTime", purchaseTime);

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((params.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ApiClient.postJsonToTv("album/recentAlbum", entity, handler);
    }

    /**
     * 获取最近更新的专辑（按轮获取）
     */
    public static void getRecentRoundAlbum(String userGroup, TextHttpResponseHandler handler) {
        ApiClient.setJsonAuthorization("application/json");

        JSONObject category = new JSONObject();
        JSONObject params = new JSONObject();
        // Only the nested category object is sent, with no year-month or purchase data, to
        // album/recentRoundAlbum.
        category.put("cbsNumber", userGroup);
        params.put("category", category);
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((params.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ApiClient.postJsonToTv("album/recentRoundAlbum", entity, handler);
    }

    /**
     * 游客获取精选专辑
     */
    public static void getTouristChoiceAlbums( TextHttpResponseHandler handler) {
        // Uses setAuthorizationHeaders, unlike the other tourist calls, which use setCodeHeader.
        ApiClient.setAuthorizationHeaders();
        String path = "tourist/choice/albums";
        ApiClient.getFromTv(path, handler);
    }

    /**
     * 校验验证码
     */
    public static void validateCaptcha(String validate, TextHttpResponseHandler handler) {
        RequestParams paramsMap = new RequestParams();
        paramsMap.put("validateData", validate);

        // No header setter runs before this form post, and the params are logged after the request
        // has been handed to ApiClient.
        ApiClient.postFormToTv("ntesCaptcha/validate", paramsMap, handler);
        Log.e("ApiHttpClient", "ntesCaptcha: params=" + paramsMap.toString());
    }

    /**
     * 点播出码播放量
     */
    public static void reportPlayNumber(String qrID, String videoName,String videoID, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // The QR-code events share the hour-based time round trip and fill time and timestamp with
        // the same value.
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "play-number");
            paramsJson.put("qrID",qrID);
            paramsJson.put("videoName", videoName);
            paramsJson.put("videoID", videoID);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 点播出码播放完毕事件
     */
    public static void reportPlayFinish(String qrID, String videoName,String videoID, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "play-finish");
            paramsJson.put("qrID",qrID);
            paramsJson.put("videoName", videoName);
            paramsJson.put("videoID", videoID);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }


    /**
     * 点播在播放过程中用户退出事件
     */
    public static void reportPlayQuit(String qrID, String videoName,String videoID, long playTime, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "play-quit");
            paramsJson.put("qrID",qrID);
            paramsJson.put("videoName", videoName);
            paramsJson.put("videoID", videoID);
            // playTime is the point in playback at which the user left, sent as pointInTime, while
            // time is the hour-based event time.
            paramsJson.put("pointInTime", playTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 扫码成功统计
     */
    public static void reportAppScanSuccess(String qrID, String videoName,String videoID, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "app-scan-success");
            paramsJson.put("qrID",qrID);
            paramsJson.put("videoName", videoName);
            paramsJson.put("videoID", videoID);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 扫码的专辑是否属于当前用户版本
     */
    public static void reportBelongToVersion(String qrID, String videoName,String videoID,  boolean result, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("timestamp", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "belong-to-this-version");
            paramsJson.put("qrID",qrID);
            paramsJson.put("videoName", videoName);
            paramsJson.put("videoID", videoID);
            // The boolean is turned into the strings "true" or "false" by concatenation with "".
            paramsJson.put("isCurrentVersion", result+"");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 点播出码界面的点击次数
     */
    public static void reportClickNumber(String qrID, TextHttpResponseHandler handler) {
        // The click event sends neither timestamp nor personVersion fields; only time, userid,
        // module, op and qrID join the device and app fields.
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatHour(System.currentTimeMillis());
        Long time = DateUtil.parseHour(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "click-number");
            paramsJson.put("qrID",qrID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }


    /**
     * 获取二维码
     */
    public static void getQrCode(String vedioId, TextHttpResponseHandler handler) {

        ApiClient.setAuthorizationHeaders();
        // vedioId is formatted unencoded into qr/%s/qrCode.
        String url = String.format("qr/%s/qrCode", vedioId);
        ApiClient.getFromTv(url, handler);
    }

    //游客获取专辑列表
    public static void getTouristIslandAlbums(TextHttpResponseHandler handler) {
        // Tourist album list with setCodeHeader and a fixed path.
        ApiClient.setCodeHeader();
        String path = "tourist/qiaohuIsland/albums";
        ApiClient.getFromTv(path, handler);

    }

    /**
     * 非会员播放量统计
     */
    public static void reportMediaPlayNoVip(final String type, MediaPub mediaPub,
                                        String mediaType, String sourceName, String sourceId,String definition,
                                        TextHttpResponseHandler handler) {
        // The non-member play body leaves out personVersion fields and monthNumber but always adds
        // deviceid. definition is added when the type contains "video".
        ApiClient.setAuthorizationHeaders();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("date",DateUtil.currentYearMonth());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("mediaName", mediaPub.getName());
            paramsJson.put("mediaId", mediaPub.getId()+"");
            paramsJson.put("sourceType", mediaType);
            paramsJson.put("sourceName", sourceName);
            paramsJson.put("sourceId", sourceId);
            if (type.contains("video")){
                paramsJson.put("definition", definition);
            }
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaPlayNoVip: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 非会员播放时长统计
     */
    public static void reportMediaPlayTimeNoVip(final String type, MediaPub mediaPub,
                                           String mediaType, String sourceName, String sourceId, String definition,
                                            int duration, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            // The caller's duration is the played time and goes under playTime; the media's total
            // duration goes under audioTime or videoTime by the same type rule as
            // reportMediaPlayTime.
            paramsJson.put("playTime", duration);
            paramsJson.put("mediaName", mediaPub.getName());
            paramsJson.put("mediaId", mediaPub.getId()+"");
            paramsJson.put("sourceType", mediaType);
            paramsJson.put("sourceId", sourceId);
            paramsJson.put("sourceName", sourceName);
            if (type.contains("audio")){
                paramsJson.put("audioTime", mediaPub.getDuration());//视频/音频总时长
            }else {
                paramsJson.put("videoTime", mediaPub.getDuration());
            }
            if (type.contains("video")){
                paramsJson.put("definition", definition);
            }
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaPlayTimeNoVip: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 播放页广告点击统计
     */
    public static void reportMediaAdClick(final String type, MediaPub mediaPub,
                                        String mediaType, String sourceName, long sourceId,
                                          int advertisementId, int advertisement_type, String url,
                                        TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("op", type);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("mediaName", mediaPub.getName());
            paramsJson.put("mediaId", mediaPub.getId()+"");
            paramsJson.put("sourceType", mediaType);
            // The long sourceId and the int ad id and type are turned into strings by
            // concatenation, so the server receives "123" and not 123.
            paramsJson.put("sourceId", sourceId+"");
            paramsJson.put("sourceName", sourceName);
            paramsJson.put("adId", advertisementId+"");
            paramsJson.put("adType", advertisement_type+"");
            paramsJson.put("adUrl", url);

            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticMediaADClick: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }
    /**
     * 播放时间节点统计
     */
    public static void reportPlayTimeNode(int startTime, int endTime, String mediaName,String mediaId,
                                               String sourceType,String sourceId,String sourceName,
                                                TextHttpResponseHandler handler) {
        // The start and end ints are sent as JSON numbers. The rest of the media and source fields
        // are strings passed in by the caller.
        ApiClient.setAuthorizationHeaders();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""?
                    "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "play-time-node");
            paramsJson.put("startTime", startTime);
            paramsJson.put("endTime", endTime);
            paramsJson.put("mediaName", mediaName);
            paramsJson.put("mediaId", mediaId );
            paramsJson.put("sourceType", sourceType);
            paramsJson.put("sourceId", sourceId );
            paramsJson.put("sourceName", sourceName );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 非会员播放时间节点统计
     */
    public static void reportNonMemberPlayTimeNode(int startTime, int endTime, String mediaName,String mediaId,
                                                   String sourceType,String sourceId,String sourceName,
                                                   TextHttpResponseHandler handler) {
        // The non-member variant of reportPlayTimeNode: the same body without the personVersion
        // fields, and with op "non-member-play-time-node".
        ApiClient.setAuthorizationHeaders();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "non-member-play-time-node");
            paramsJson.put("startTime", startTime);
            paramsJson.put("endTime", endTime);
            paramsJson.put("mediaName", mediaName);
            paramsJson.put("mediaId", mediaId );
            paramsJson.put("sourceType", sourceType);
            paramsJson.put("sourceId", sourceId );
            paramsJson.put("sourceName", sourceName );

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 查询版本过期规则，按用户id末位
     */
    public static void postExpireRule(String oldVersion, String yearMonth, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // The value named yearNow is the user's sub from AppContext, and only its last character
        // is sent as tailNumber. For "u1234" the tail is "4". The sub must be non-null and
        // non-empty, because substring would throw otherwise.
        String yearNow = AppContext.getInstance().getUserSub();

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("version", oldVersion);
            paramsJson.put("month", yearMonth);
            paramsJson.put("tailNumber", yearNow.substring(yearNow.length()-1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String path = "expireRule";
        // The body, with version, month and tailNumber, is posted to expireRule on the TV service.
        ApiClient.postJsonToTv(path, entity, handler);
    }

    /**
     * 参与用户统计
     */
    public static void reportPartakeUser(String version, String yearNow, String nextVersion, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","partake-user");
            // The caller's version, yearNow and nextVersion are sent as userType, expireMonth and
            // expireVersion.
            paramsJson.put("userType", version);        //用户类型
            paramsJson.put("expireMonth", yearNow);     //用户到期日期
            paramsJson.put("expireVersion", nextVersion);     //用户到期版本
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 点击专辑封面统计
     */
    public static void reportClickAlbumCover(String albumID, String albumName, String nextVersion, String yearNow, String oldVersion, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","click-album-cover");

            // userType is AppContext's loginType field, read directly; the same field is used by
            // the unlock, trial, parent-lock, trial-video and locked-video reports.
            paramsJson.put("userType", AppContext.getInstance().loginType);
            paramsJson.put("albumId", albumID);
            paramsJson.put("albumName", albumName);
            // yearNow is sent as month and oldVersion as sourceType; the names of the arguments
            // and of the JSON keys do not match.
            paramsJson.put("month", yearNow);
            paramsJson.put("sourceType", oldVersion);
            paramsJson.put("nextVersion", nextVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 解锁统计
     */
    public static void reportUnlock(String oldVersion, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","unlock");

            paramsJson.put("userType", AppContext.getInstance().loginType);
            // The unlock body has no album or media fields, only userType and the caller's version
            // under sourceType.
            paramsJson.put("sourceType", oldVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 体验统计
     */
    public static void reportTrial(String oldVersion, String albumName,String nextVersion, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","trial");

            paramsJson.put("userType", AppContext.getInstance().loginType);
            paramsJson.put("sourceType", oldVersion);
            // albumName is sent as trialMonth and nextVersion as trialVersion.
            paramsJson.put("trialMonth", albumName);
            paramsJson.put("trialVersion", nextVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 输入家长锁统计
     */
    public static void reportInputParentLock(String type, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","input-parent-lock");

            paramsJson.put("userType", AppContext.getInstance().loginType);
            // The caller's type string is sent as callType.
            paramsJson.put("callType", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 体验专辑下视频播放量
     */
    public static void reportTrialVideo(String oldVersion, String albumName,String videoId, String videoName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","trial-video");

            paramsJson.put("userType", AppContext.getInstance().loginType);
            // The argument oldVersion is sent as albumId; the trailing notes give each key's
            // meaning.
            paramsJson.put("albumId", oldVersion);      //专辑id
            paramsJson.put("albumName", albumName);     //专辑名称
            paramsJson.put("mediaId", videoId);         //视频id
            paramsJson.put("mediaName", videoName);     //视频名称
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 点击未解锁视频统计
     */
    public static void reportClickLockedVideo(String albumID, String albumName, String videoId, String videoName,String nextVersion, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","click-locked-video");

            paramsJson.put("userType", AppContext.getInstance().loginType);
            paramsJson.put("mediaName", videoName);
            paramsJson.put("mediaId", videoId);
            paramsJson.put("albumName", albumName);
            paramsJson.put("albumId", albumID);
            paramsJson.put("nextVersion", nextVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * app中从视频切换到音频的事件
     */
    public static void reportVideoToAudio(String yearNow,String mediaId, String mediaName, String mediaType, String sourceName, String sourceId,
                                                                      TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","video-to-audio");
            // Unlike the other trial-related reports, this one includes personVersion fields and a
            // date.
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("date",DateUtil.currentYearMonth());
            paramsJson.put("mediaId", mediaId);//视频id
            paramsJson.put("mediaName", mediaName);
            paramsJson.put("monthNumber", yearNow);
            paramsJson.put("sourceType", mediaType);
            paramsJson.put("sourceId", sourceId);
            paramsJson.put("sourceName", sourceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }


    /**
     * 开启系统通知统计
     */
    public static void reportOpenSystemNotification(String sourceType, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","open-system-notification");
            // sourceType is the only caller-supplied value; the cancel counterpart sends the same
            // fields without it.
            paramsJson.put("sourceType", sourceType);
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 关闭系统通知统计
     */
    public static void reportCancelSystemNotification(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","cancel-system-notification");
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 通知开关的状态
     */
    public static void reportNotificationStatus(String status, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("time", time);
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op","notification-status");
            // The status string is sent exactly as passed.
            paramsJson.put("status", status);
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticSeekTime: " + paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 获取屏幕广告
     */
    public static void postScreenAds(List<String> categoryList, String expire, TextHttpResponseHandler handler) {
        ApiClient.setJsonAuthorization("application/json");
        JSONObject params = new JSONObject();
        // fastjson serializes categoryList as a JSON array inside the body, next to the expire
        // string.
        params.put("categoryList",categoryList);
        params.put("expire",expire);

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((params.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ApiClient.postJsonToTv("screenAds/V2", entity, handler);
    }

    /**
     * 在app屏幕广告上展示的次数
     *
     * @param adId     广告位id
     * @param adName   广告位名称
     */
    public static void reportShowAppScreenAds(final String adId, String adName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "show-app-screen-ads");
            paramsJson.put("date",DateUtil.currentYearMonth());
            paramsJson.put("adId", adId);
            paramsJson.put("adName", adName);
            // Logged-in users are reported with their sub and stage. Otherwise userid is the JPush
            // registration ID, the same value as deviceid, and both version fields are "游客".
            if (AppContext.getInstance().isLoggedIn()) {
                paramsJson.put("userid", AppContext.getInstance().getUserSub());
                paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
                paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            } else {
                paramsJson.put("userid", JPushInterface.getRegistrationID(AppContext.getInstance()));
                paramsJson.put("personVersion","游客");
                paramsJson.put("personVersionType", "游客");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsCount: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 在app屏幕广告上点击的次数
     *
     * @param adId          广告位id
     * @param adName        广告位名称
     * @param linkType      广告位跳转类型
     */
    public static void reportClickAppScreenAds(final String adId, String adName, String linkType, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "click-app-screen-ads");
            paramsJson.put("date",DateUtil.currentYearMonth());
            paramsJson.put("adId", adId);
            paramsJson.put("adName", adName);
            // linkType is the only field this click event adds beyond the show and ignore bodies.
            paramsJson.put("linkType", linkType);
            if (AppContext.getInstance().isLoggedIn()) {
                paramsJson.put("userid", AppContext.getInstance().getUserSub());
                paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
                paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            } else {
                paramsJson.put("userid", JPushInterface.getRegistrationID(AppContext.getInstance()));
                paramsJson.put("personVersion","游客");
                paramsJson.put("personVersionType", "游客");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsClick: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 在app屏幕广告上忽略的次数
     *
     * @param adId     广告位id
     * @param adName   广告位名称
     */
    public static void reportIgnoreAppScreenAds(final String adId, String adName, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", time);
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", "ignore-app-screen-ads");
            paramsJson.put("date",DateUtil.currentYearMonth());
            paramsJson.put("adId", adId);
            paramsJson.put("adName", adName);
            if (AppContext.getInstance().isLoggedIn()) {
                paramsJson.put("userid", AppContext.getInstance().getUserSub());
                paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
                paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            } else {
                paramsJson.put("userid", JPushInterface.getRegistrationID(AppContext.getInstance()));
                paramsJson.put("personVersion","游客");
                paramsJson.put("personVersionType", "游客");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 圣诞节
     *
     * 领取勋章
     */
    public static void reportChristmasGetMedal(TextHttpResponseHandler handler) {
        // Same common fields as the other day-based reports, with op "christmas-get-medal" and a
        // date, and no event-specific fields.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "christmas-get-medal");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("date", DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
/**
     * 视频播放类型统计
     */
    public static void reportVideoPlayType(String id, String name, int type, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "video-play-type");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("mediaId",id);
            paramsJson.put("mediaName",name);
            // type is sent as a JSON number, while id and name are strings.
            paramsJson.put("type",type);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 设置使用时长限制
     */
    public static void reportSetTimeLimit(int time, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        // The int argument named time is the limit and is sent under duration; the event time is
        // the day-based value held in time2.
        Long time2 = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "set-time-limit");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("duration",time);
            paramsJson.put("time", time2);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
    /**
     * 停止观看
     */
    public static void reportStopWatch(String id, String name, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            // The stop-watch and continue-watch bodies differ only in op.
            paramsJson.put("op", "stop-watch");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("mediaId", id);
            paramsJson.put("mediaName", name);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 继续观看
     */
    public static void reportContinueWatch(String id, String name, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "continue-watch");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);
            paramsJson.put("mediaId", id);
            paramsJson.put("mediaName", name);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 打开问答
     */
    public static void reportOpenQuestion(String title, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "open-question");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            // title is the only event field this report adds.
            paramsJson.put("title", title);
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 无版本状态下打开咨询电话
     */
    public static void reportTelephoneWithoutVersion(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            // The phone-consultation, address, feedback and nickname reports below all send the
            // same common body and differ only in op.
            paramsJson.put("op", "telephone-from-without-version");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
/**
     * 从订单打开咨询电话
     */
    public static void reportTelephoneFromOrder(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "telephone-from-order");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 修改用户收货地址
     */
    public static void reportModifyAddress(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "modify-address");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
    /**
     * 意见反馈页-修改密码
     */
    public static void reportChangePasswordFromFeedback(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "change-password-from-feedback");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
    /**
     * 意见反馈页-修改昵称
     */
    public static void reportChangeNicknameFromFeedback(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "change-nickname-from-feedback");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
    /**
     * 意见反馈提交
     */
    public static void reportFeedbackSubmit(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "feedback-submit");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }
/**
     * 修改昵称统计
     */
    public static void reportChangeNickname(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "change-nickname");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 新年活动进入小程序统计
     */
    public static void reportNewYearEnterMiniapps(TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();

        String s = DateUtil.formatDayStart(System.currentTimeMillis());
        Long time = DateUtil.parseDayStart(s);
        try {
            paramsJson.put("op", "new-year-enter-miniapps");
            paramsJson.put("systemVersion","1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("personVersion", ChildStageUtil.getCurrentStage() == ""? "非会员":ChildStageUtil.getCurrentStage());
            paramsJson.put("personVersionType", ChildStageUtil.getCurrentStageLabel() == ""? "非会员":ChildStageUtil.getCurrentStageLabel());
            paramsJson.put("userid", AppContext.getInstance().getUserSub());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("time", time);

            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("ApiHttpClient", "statisticOpenAdsIgnore: "+paramsJson);
        sendJsonObject(handler, paramsJson);
    }

    /**
     * 新年活动媒体播放时间
     */
    public static void reportNewYearActive( int mediaId,String mediaName,
                                          String monthNumber, String personVersion,
                                          int playtime, TextHttpResponseHandler handler) {
        // Posts one plain object, not a one-element array, to specific/sendDatas through
        // postJsonToTv rather than through sendJsonObject. The user key is spelled userId here.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("op", "new-year-active");
            paramsJson.put("systemVersion","1");
            paramsJson.put("mediaId",mediaId);
            paramsJson.put("mediaName",mediaName);
            paramsJson.put("monthNumber",monthNumber);
            paramsJson.put("personVersion",personVersion);
            paramsJson.put("playtime",playtime);
            paramsJson.put("userId",AppContext.getInstance().getUserSub());
            paramsJson.put("date",DateUtil.currentYearMonth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((paramsJson.toString()).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e("新年活动媒体播放时间","statisticVideoPlayTime: "+paramsJson.toString());
        ApiClient.postJsonToTv("specific/sendDatas", entity, handler);
    }


    /**
     * 体验统计：一个事件，公共字段加上 keyValues（键、值、键、值…）
     */
    private static void sendTrialEvent(String op, TextHttpResponseHandler handler, String... keyValues) {
        // Uses the current time in milliseconds without any hour or day rounding, and leaves out
        // the personVersion fields.
        ApiClient.setAuthorizationHeaders();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("devm", DeviceUtil.getModel());
            paramsJson.put("devs", "Android " + DeviceUtil.getOsVersion());
            paramsJson.put("systemVersion", "1");
            paramsJson.put("appVersion", AppContext.getInstance().getAppVersion());
            paramsJson.put("deviceid", JPushInterface.getRegistrationID(AppContext.getInstance()));
            paramsJson.put("time", System.currentTimeMillis());
            paramsJson.put("module", "qh-tesla-app");
            paramsJson.put("op", op);
            // Arguments are read in key and value pairs. An odd count drops the last key: ("a",
            // "1", "b") adds only a:1. A later pair with an existing key overwrites it.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                paramsJson.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJsonObject(handler, paramsJson);
    }

    public static void sendDayZero(String type, String dayZero, String nickName, TextHttpResponseHandler handler) {
        // Gives a body with op "day-zero" and the keys type, dayZero and nickName;
        // sendDayZeroUpdate differs only in op.
        sendTrialEvent("day-zero", handler, "type", type, "dayZero", dayZero, "nickName", nickName);
    }

    public static void sendDayZeroUpdate(String type, String dayZero, String nickName, TextHttpResponseHandler handler) {
        sendTrialEvent("day-zero-update", handler, "type", type, "dayZero", dayZero, "nickName", nickName);
    }

    public static void sendUserIdentity(String username, String identity, String apiKey, String dayZeroDate, String nickName, TextHttpResponseHandler handler) {
        // The apiKey argument is sent under requested_product_api_key, the same key used by
        // sendAdLink, sendModule and sendTimeDelta.
        sendTrialEvent("user-identity", handler, "username", username, "identity", identity,
                "requested_product_api_key", apiKey, "dayZeroDate", dayZeroDate, "nickName", nickName);
    }

    public static void sendUserId(String userid, TextHttpResponseHandler handler) {
        // The caller-supplied userid is sent, not AppContext's sub; sendAppEvent instead reads the
        // sub itself.
        sendTrialEvent("user-id", handler, "userid", userid);
    }

    public static void sendUserIdUpdate(String userid, TextHttpResponseHandler handler) {
        sendTrialEvent("user-id-update", handler, "userid", userid);
    }

    public static void sendSubscribe(String doSubscribe, String userid, String subscribeId, String siteName, TextHttpResponseHandler handler) {
        // Four pairs go to sendTrialEvent; sendUnsubscribe adds a fifth, keyword, and renames the
        // first key to doUnsubscribe.
        sendTrialEvent("subscribe", handler, "doSubscribe", doSubscribe, "userid", userid,
                "subscribeId", subscribeId, "siteName", siteName);
    }

    public static void sendUnsubscribe(String doUnsubscribe, String userid, String subscribeId, String siteName, String keyword, TextHttpResponseHandler handler) {
        sendTrialEvent("unsubscribe", handler, "doUnsubscribe", doUnsubscribe, "userid", userid,
                "subscribeId", subscribeId, "siteName", siteName, "keyword", keyword);
    }

    public static void sendAdLink(String adId, String userid, String identity, String intent, String link, String apiKey, TextHttpResponseHandler handler) {
        // Six pairs, so the body carries adId, userid, identity, intent, link and the product key
        // next to the common fields.
        sendTrialEvent("ad-link", handler, "adId", adId, "userid", userid, "identity", identity,
                "intent", intent, "link", link, "requested_product_api_key", apiKey);
    }

    /**
     * 查询广告状态
     */
    public static void fetchAdStatus(String adId, String userid, TextHttpResponseHandler handler) {
        ApiClient.setAuthorizationHeaders();
        // Both values are formatted unencoded, so adId "A" and userid "U" give
        // advertisement/A/status?userid=U.
        String url = String.format("advertisement/%s/status?userid=%s", adId, userid);
        ApiClient.getFromTv(url, handler);
    }

    public static void sendScreenAdClick(String adId, String username, String ageRange, TextHttpResponseHandler handler) {
        // ageRange is passed as a string pair like the other keys; it is not converted.
        sendTrialEvent("screen-ad-click", handler, "adId", adId, "username", username, "ageRange", ageRange);
    }

    public static void sendAdView(String adId, String userid, TextHttpResponseHandler handler) {
        sendTrialEvent("ad-view", handler, "adId", adId, "userid", userid);
    }

    public static void sendModule(String modType, String apiKey, TextHttpResponseHandler handler) {
        // sendModuleUpdate sends the same pairs with op "module-update".
        sendTrialEvent("module", handler, "modType", modType, "requested_product_api_key", apiKey);
    }

    public static void sendModuleUpdate(String modType, String apiKey, TextHttpResponseHandler handler) {
        sendTrialEvent("module-update", handler, "modType", modType, "requested_product_api_key", apiKey);
    }

    public static void sendTimeDelta(String apiKey, String cmdParam, int timeDelta, TextHttpResponseHandler handler) {
        // timeDelta is concatenated onto "" because every pair value has to be a String; a delta
        // of -3 is sent as "-3".
        sendTrialEvent("time-delta", handler, "requested_product_api_key", apiKey,
                "requested_product_api_cmdparam", cmdParam, "app_to_server_time_delta", "" + timeDelta);
    }

    public static void sendAppEvent(TextHttpResponseHandler handler) {
        // The only pair is userid, read from AppContext when this method is called.
        sendTrialEvent("app-event", handler, "userid", AppContext.getInstance().getUserSub());
    }

    //发送json数据
    private static void sendJsonObject(TextHttpResponseHandler handler, JSONObject paramsJson) {
        // The single event is wrapped in a one-element list before serializing, so the server
        // always receives a JSON array, as in the cacheStatistics batches.
        List<JSONObject> list = new ArrayList<>();
        list.add(paramsJson);
        String json = JsonUtil.toJson(list);

        ByteArrayEntity entity = null;
        try {
            entity = new ByteArrayEntity((json).getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The token is read twice. A non-null, non-empty token posts to data through
        // postJsonToAuthApi; null or "" posts to any/data through postJsonWithHeaders. Whatever
        // headers a report set earlier stay as they are.
        if (null!=AppContext.getInstance().getAccessToken()&&!AppContext.getInstance().getAccessToken().equals("")) {
            ApiClient.postJsonToAuthApi("data", entity, handler);
        } else {
            ApiClient.postJsonWithHeaders("any/data", entity, handler);
        }
    }

}
