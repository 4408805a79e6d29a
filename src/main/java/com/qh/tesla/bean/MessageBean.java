/*
 * An inbox message that can be handed between components as a Parcelable. The parcel constructor
 * and writeToParcel move the id int first and then ten strings in one fixed order, so both must
 * change together when a field is added. type and isRead are kept as strings, so checks on them
 * compare text such as "0", not numbers.
 */
package com.qh.tesla.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message of the user's inbox. type "0" image-text, "1" article, "2" video; isRead "0" = unread.
 */
public class MessageBean implements Parcelable {
    /**
     * The int id and the string messageId are separate values, each written to the parcel on its
     * own.
     */
    private int id;
    private String messageId;
    private String title;
    private String content;
    private String type;
    private String isRead;
    private String thumb;
    private String cover;
    private String video;
    private String marketingActivitiesId;
    private String marketingActivitiesType;

    public MessageBean() {
    }

    /**
     * Reads in the same order as writeToParcel; reading title before messageId, for example, would
     * swap the two values.
     */
    protected MessageBean(Parcel in) {
        id = in.readInt();
        messageId = in.readString();
        title = in.readString();
        content = in.readString();
        type = in.readString();
        isRead = in.readString();
        thumb = in.readString();
        cover = in.readString();
        video = in.readString();
        marketingActivitiesId = in.readString();
        marketingActivitiesType = in.readString();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getIsRead() { return isRead; }
    public void setIsRead(String isRead) { this.isRead = isRead; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public String getVideo() { return video; }
    public void setVideo(String video) { this.video = video; }
    public String getMarketingActivitiesId() { return marketingActivitiesId; }
    public void setMarketingActivitiesId(String marketingActivitiesId) { this.marketingActivitiesId = marketingActivitiesId; }
    public String getMarketingActivitiesType() { return marketingActivitiesType; }
    public void setMarketingActivitiesType(String marketingActivitiesType) { this.marketingActivitiesType = marketingActivitiesType; }

    /**
     * flags is ignored and every field is written plainly; a null string is written as null and
     * read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(messageId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(type);
        dest.writeString(isRead);
        dest.writeString(thumb);
        dest.writeString(cover);
        dest.writeString(video);
        dest.writeString(marketingActivitiesId);
        dest.writeString(marketingActivitiesType);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * The Parcelable framework rebuilds instances through this public static field named CREATOR,
     * and newArray supplies typed arrays for arrays of MessageBean.
     */
    public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
        @Override
        public MessageBean createFromParcel(Parcel in) {
            return new MessageBean(in);
        }

        @Override
        public MessageBean[] newArray(int size) {
            return new MessageBean[size];
        }
    };
}
