/*
 * Resolves the downloadable renditions of a video, starting from either a play auth or access
 * keys, and turns them into DownloadMediaInfo records. A caller sets the listener and threading
 * flag, calls get(), and after OnDownloadFlowListener.onSuccess reads getDownloadInfos(). With a
 * data source, get() first fetches the video config, whose download mode decides whether to go on
 * and which quality priority to use. With a play auth, it goes straight to the media request and
 * keeps only encrypted renditions. downloadMedia() builds a BaseFlow whose success callback stores
 * the media info and quality chooser that getDownloadInfos() reads.
 */
package com.aliyun.vodplayer.core.downloader;

import android.content.Context;

import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.core.QualityChooser;
import com.aliyun.vodplayer.core.downloader.bean.DownloadMediaInfo;
import com.aliyun.vodplayer.core.downloader.bean.VideoConfig;
import com.aliyun.vodplayer.core.downloader.request.GetVideoConfigRequest;
import com.aliyun.vodplayer.core.requestflow.BaseFlow;
import com.aliyun.vodplayer.core.requestflow.BaseRequest;
import com.aliyun.vodplayer.core.requestflow.mtsrequest.bean.PlayInfo;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunDataSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply refreshPlayAuth, which downloadMedia calls when the flow type is start.
 */
public abstract class DownloadNetFlow {
    /**
     * Built only by the data-source constructor; null when the play-auth constructor is used.
     */
    private AliyunDataSource mDataSource;
    /**
     * Set, along with mQualityChooser, only in the BaseFlow success callback, and read by
     * getDownloadInfos.
     */
    private AliyunMediaInfo mAliyunMediaInfo;
    private BaseFlow baseFlow;
    private QualityChooser mQualityChooser;
    /**
     * On the start path this is replaced by the result of refreshPlayAuth.
     */
    private  AliyunPlayAuth mPlayAuth;
    private FlowType mAuthFlowType;

    public void setRuninMainThread(boolean runinMainThread) {
        this.runinMainThread = runinMainThread;
    }

    /**
     * Passed to both the config request and the BaseFlow when they are created, so it must be set
     * before get(); it defaults to true.
     */
    private boolean runinMainThread = true;
    private OnDownloadFlowListener onDownloadFlowListener;
    /**
     * Every path that reaches downloadMedia replaces this default first.
     */
    private QualityChooser.ChoosePriority choosePriority = QualityChooser.ChoosePriority.EncryptionNormal;
    /**
     * Builds a new data source from the given one, carrying over quality, key pair, play key and
     * video id, with forced quality turned on.
     */
    public DownloadNetFlow(Context context, AliyunDataSource AliyunDataSource) {
        AliyunDataSource.AliyunDataSourceBuilder builder = new AliyunDataSource.AliyunDataSourceBuilder(context);
        builder.setQuality(AliyunDataSource.getQuality());
        builder.setForceQuality(true);
        builder.setAccessKeySecret(AliyunDataSource.getAccessKeySecret());
        builder.setPlayKey(AliyunDataSource.getPlayKey());
        builder.setVideoId(AliyunDataSource.getVideoId());
        builder.setAccessKeyId(AliyunDataSource.getAccessKeyId());
        mDataSource= builder.build();
    }

    public DownloadNetFlow(AliyunPlayAuth playAuth, FlowType authFlowType){
        this.mPlayAuth = playAuth;
        this.mAuthFlowType = authFlowType;
    }
    /**
     * Called synchronously inside downloadMedia on the start path; the returned auth replaces
     * mPlayAuth and is passed to BaseFlow.create.
     */
    public abstract AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format);
    /**
     * With prepare the stored auth is used as is; with start refreshPlayAuth is called first.
     */
    public enum FlowType{
        prepare,
        start // 重新获取播放凭证
    }
    /**
     * The play auth is checked first; if it and the data source are both null, the call returns
     * without any listener callback.
     */
    public void get() {
        if(mPlayAuth != null){
            downloadByPlayAuth();
        }else{
            if (mDataSource != null) {
                downloadByDataSource();
            }
        }
    }

    private void downloadByPlayAuth() {
        // Downloads that start from a play auth are limited to encrypted renditions.
        choosePriority = QualityChooser.ChoosePriority.EncryptionOnly;
        downloadMedia();
    }

    /**
     * The config request runs first, and its download mode decides whether downloadMedia runs and
     * with which priority.
     */
    private void downloadByDataSource() {
        GetVideoConfigRequest getVideoConfigRequest = new GetVideoConfigRequest(mDataSource.getAccessKeyId(),
                mDataSource.getAccessKeySecret(),
                mDataSource.getVideoId(),
                new BaseRequest.OnRequestListener<VideoConfig>() {
                    @Override
                    public void onSuccess(VideoConfig videoConfig) {
                        String downloadMode = videoConfig.getDownloadMode();
                        // A mode other than these three ends the flow with no callback at all.
                        if(downloadMode.equals("off")) {
                            // Error 8009 goes to the same listener method as request failures.
                            if (onDownloadFlowListener != null)
                                onDownloadFlowListener.onFail(8009, "无下载权限");
                        }else if(downloadMode.equals("on-normal")){
                            choosePriority = QualityChooser.ChoosePriority.NormalOnly;
                            downloadMedia();

                        }else if(downloadMode.equals("on-encryption")){
                            choosePriority = QualityChooser.ChoosePriority.EncryptionOnly;
                            downloadMedia();
                        }
                    }

                    @Override
                    public void onFail(int i, String s) {
                        if(onDownloadFlowListener != null)
                            onDownloadFlowListener.onFail(i, s);
                    }
                });
        getVideoConfigRequest.setRuninThread(runinMainThread);
        getVideoConfigRequest.get();
    }

    /**
     * Picks the source for BaseFlow: the stored play auth, a refreshed play auth, or the data
     * source.
     */
    private void downloadMedia() {
        if(mPlayAuth != null){
            if(mAuthFlowType == FlowType.prepare){
                baseFlow = BaseFlow.create(mPlayAuth);
            }else if(mAuthFlowType == FlowType.start){

                // The refresh reuses the current auth's video id, quality and format, so the new
                // auth asks for the same rendition.
                mPlayAuth =refreshPlayAuth(mPlayAuth.getVideoId(), mPlayAuth.getQuality(),mPlayAuth.getFormat());
                baseFlow = BaseFlow.create(mPlayAuth);
            }
        }else{
            baseFlow = BaseFlow.create(mDataSource);
        }
        baseFlow.setOnFlowResultListener(new BaseFlow.OnFlowResultListener() {
            @Override
            public void onSuccess() {
                // Both fields are set before the listener hears success, because getDownloadInfos
                // reads both.
                mAliyunMediaInfo = baseFlow.getAliyunMediaInfo();
                mQualityChooser = baseFlow.createQualityChooser();
                if(onDownloadFlowListener != null) {
                    onDownloadFlowListener.onSuccess();
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                if(onDownloadFlowListener != null)
                    onDownloadFlowListener.onFail(errorCode, errorMsg);
            }
        });

        // The listener and threading flag are set before request(), so the result is not delivered
        // before anyone is listening.
        baseFlow.setRuninMainThread(runinMainThread);
        baseFlow.request();
    }

    /**
     * download网络流程监听接口
     */
    public interface OnDownloadFlowListener{
        /**
         * 成功
         */
        void onSuccess();

        /**
         * 失败
         * @param errorCode 错误码
         * @param errorMsg 错误信息
         */
        void onFail(int errorCode, String errorMsg);
    }

    public void setOnDownloadFlowListener(OnDownloadFlowListener onDownloadFlowListener) {
        this.onDownloadFlowListener = onDownloadFlowListener;
    }

    /**
     * Call only after onSuccess, since mQualityChooser and mAliyunMediaInfo stay null until then.
     * Returns null rather than an empty list when no play info matches the chosen priority.
     */
    public List<DownloadMediaInfo> getDownloadInfos() {
        List<PlayInfo> playInfos = mQualityChooser.getMatchPlayInfo(choosePriority);
        if(playInfos != null && !playInfos.isEmpty()){
            List<DownloadMediaInfo> downloadMediaInfos = new ArrayList<DownloadMediaInfo>();
            for(PlayInfo playInfo: playInfos){
                String rand = playInfo.getRand();
                String playURLTail = playInfo.getPlainText();
                String clientRand = mQualityChooser.getClientRand();
                String complexity = playInfo.getComplexity();
                // The key and circle count combine the chooser's client rand, which is the same
                // for every rendition, with this rendition's rand, plain text and complexity.
                String key = TBMPlayer.getKey(clientRand, rand, playURLTail);

                int circleCount = TBMPlayer.getCircleCount(clientRand, rand, complexity);
                DownloadMediaInfo downloadMediaInfo = new DownloadMediaInfo();
                downloadMediaInfo.setCircleCount(circleCount);
                downloadMediaInfo.setKey(key);
                downloadMediaInfo.setDownloadUrl(playInfo.getURL());

                // 设置传递给外部的信息
                AliyunDownloadMediaInfo outMediaInfo = new AliyunDownloadMediaInfo();
                // The outward record starts at progress 0 in Prepare status with no save path.
                // Cover, title and vid come from the shared media info; the other fields come from
                // this rendition.
                outMediaInfo.setProgress(0);
                outMediaInfo.setSavePath(null);
                outMediaInfo.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
                outMediaInfo.setQuality(QualityChooser.getQualityStr(playInfo));
                outMediaInfo.setFormat(playInfo.getFormat());
                outMediaInfo.setDuration(playInfo.getDuration());
                outMediaInfo.setSize(playInfo.getSize());
                outMediaInfo.setCoverUrl(mAliyunMediaInfo.getPostUrl());
                outMediaInfo.setTitle(mAliyunMediaInfo.getTitle());
                outMediaInfo.setVid(mAliyunMediaInfo.getVideoId());
                downloadMediaInfo.setOutMediaInfo(outMediaInfo);

                downloadMediaInfos.add(downloadMediaInfo);
            }
            return downloadMediaInfos;
        }
        return null;
    }
}
