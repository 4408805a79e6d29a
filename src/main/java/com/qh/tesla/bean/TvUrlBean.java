/*
 * Holds a video record as plain data. TvUrlBean carries a request id, one VideoBaseBean with the
 * video's own fields, and one PlayInfoListBean whose list holds a PlayInfoBean for each playable
 * stream. No method does more than read or assign a field, so nothing is parsed, checked or
 * defaulted here: string fields stay null and int fields stay 0 until set. Every class in the tree
 * implements Serializable, so a whole TvUrlBean can go through Java serialization together with
 * its nested beans.
 */
package com.qh.tesla.bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping a field changes it for this class and for each nested bean.
 */
public class TvUrlBean implements Serializable {

    /**
     * Field names start with a capital and the setters assign them bare, e.g. RequestId =
     * requestId. That works only because the parameter differs in case, so renaming a parameter to
     * match its field would make the setter assign the parameter to itself.
     */
    private String RequestId;
    /**
     * Both nested fields are null until their setters run, so callers must check VideoBase and
     * PlayInfoList before reaching into them.
     */
    private VideoBaseBean VideoBase;
    private PlayInfoListBean PlayInfoList;

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    public VideoBaseBean getVideoBase() {
        return VideoBase;
    }

    public void setVideoBase(VideoBaseBean videoBase) {
        VideoBase = videoBase;
    }

    public PlayInfoListBean getPlayInfoList() {
        return PlayInfoList;
    }

    public void setPlayInfoList(PlayInfoListBean playInfoList) {
        PlayInfoList = playInfoList;
    }

    /**
     * Being static nested, it needs no outer TvUrlBean instance and can be built and serialized
     * alone; it must stay Serializable because TvUrlBean holds one in a field.
     */
    public static class VideoBaseBean implements Serializable{

        private String TranscodeMode;
        private String CreationTime;
        private String VideoId;
        /**
         * Duration and CreationTime are kept as strings exactly as set; no unit or format is
         * enforced, so any arithmetic must parse them first.
         */
        private String Duration;
        private String MediaType;
        private String CoverURL;
        private String Title;
        private String Status;

        public String getTranscodeMode() {
            return TranscodeMode;
        }

        public void setTranscodeMode(String transcodeMode) {
            TranscodeMode = transcodeMode;
        }

        public String getCreationTime() {
            return CreationTime;
        }

        public void setCreationTime(String creationTime) {
            CreationTime = creationTime;
        }

        public String getCoverURL() {
            return CoverURL;
        }

        public void setCoverURL(String coverURL) {
            CoverURL = coverURL;
        }

        public String getStatus() {
            return Status;
        }

        public void setStatus(String status) {
            Status = status;
        }

        public String getMediaType() {
            return MediaType;
        }

        public void setMediaType(String mediaType) {
            MediaType = mediaType;
        }

        public String getVideoId() {
            return VideoId;
        }

        public void setVideoId(String videoId) {
            VideoId = videoId;
        }

        public String getDuration() {
            return Duration;
        }

        public void setDuration(String duration) {
            Duration = duration;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }
    }

    public static class PlayInfoListBean implements Serializable{
        /**
         * Serializing a PlayInfoListBean also serializes this list, so the List instance placed
         * here must itself be serializable, as ArrayList is.
         */
        private List<PlayInfoBean> PlayInfo;

        /**
         * Returns the stored list itself, not a copy, so changes a caller makes to it show up in
         * the bean; it is null until setPlayInfo runs.
         */
        public List<PlayInfoBean> getPlayInfo() {
            return PlayInfo;
        }

        public void setPlayInfo(List<PlayInfoBean> playInfo) {
            PlayInfo = playInfo;
        }

        public static class PlayInfoBean implements Serializable{

            private String Format;
            private String StreamType;
            private String PreprocessStatus;
            private String ModificationTime;
            /**
             * Height, Width, Encrypt and Size are ints, so an unset value reads as 0 and cannot be
             * told apart from a real 0; the other stream fields are strings and read as null when
             * unset.
             */
            private int Height;
            private String PlayURL;
            private String CreationTime;
            private String Status;
            private String Duration;
            private String JobId;
            private int Encrypt;
            private int Width;
            private String Fps;
            private String Bitrate;
            private int Size;
            private String Definition;

            public String getFormat() {
                return Format;
            }

            public void setFormat(String format) {
                Format = format;
            }

            public String getStreamType() {
                return StreamType;
            }

            public void setStreamType(String streamType) {
                StreamType = streamType;
            }

            public String getPreprocessStatus() {
                return PreprocessStatus;
            }

            public void setPreprocessStatus(String preprocessStatus) {
                PreprocessStatus = preprocessStatus;
            }

            public String getModificationTime() {
                return ModificationTime;
            }

            public void setModificationTime(String modificationTime) {
                ModificationTime = modificationTime;
            }

            public int getHeight() {
                return Height;
            }

            public void setHeight(int height) {
                Height = height;
            }

            public String getPlayURL() {
                return PlayURL;
            }

            public void setPlayURL(String playURL) {
                PlayURL = playURL;
            }

            public String getCreationTime() {
                return CreationTime;
            }

            public void setCreationTime(String creationTime) {
                CreationTime = creationTime;
            }

            public String getStatus() {
                return Status;
            }

            public void setStatus(String status) {
                Status = status;
            }

            public String getDuration() {
                return Duration;
            }

            public void setDuration(String duration) {
                Duration = duration;
            }

            public String getJobId() {
                return JobId;
            }

            public void setJobId(String jobId) {
                JobId = jobId;
            }

            public int getEncrypt() {
                return Encrypt;
            }

            public void setEncrypt(int encrypt) {
                Encrypt = encrypt;
            }

            public int getWidth() {
                return Width;
            }

            public void setWidth(int width) {
                Width = width;
            }

            public String getFps() {
                return Fps;
            }

            public void setFps(String fps) {
                Fps = fps;
            }

            public String getBitrate() {
                return Bitrate;
            }

            public void setBitrate(String bitrate) {
                Bitrate = bitrate;
            }

            public int getSize() {
                return Size;
            }

            public void setSize(int size) {
                Size = size;
            }

            public String getDefinition() {
                return Definition;
            }

            public void setDefinition(String definition) {
                Definition = definition;
            }
        }
    }
}
