// Stand-in for the Aliyun legacy VOD SDK (not served): a request to the VOD service.
package com.aliyun.vodplayer.core.requestflow;

public abstract class BaseRequest {
    public interface OnRequestListener<T> {
        void onSuccess(T t);
        void onFail(int code, String msg);
    }
}
