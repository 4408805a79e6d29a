/*
 * A help entry that can be handed between components as a Parcelable. The parcel constructor reads
 * description, originUrl, outUrl and position in exactly the order writeToParcel writes them. Any
 * new field must go in at the same place in both.
 */
package com.qh.tesla.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A help page: picture, link and description; position (1-5) names the place it is shown.
 */
public class HelpBean implements Parcelable {
    private String description;
    private String originUrl;
    private String outUrl;
    private int position;

    public HelpBean() {
    }

    /**
     * The read order must mirror writeToParcel; a mismatch shifts every later field into the wrong
     * slot.
     */
    protected HelpBean(Parcel in) {
        description = in.readString();
        originUrl = in.readString();
        outUrl = in.readString();
        position = in.readInt();
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getOriginUrl() { return originUrl; }
    public void setOriginUrl(String originUrl) { this.originUrl = originUrl; }
    public String getOutUrl() { return outUrl; }
    public void setOutUrl(String outUrl) { this.outUrl = outUrl; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(originUrl);
        dest.writeString(outUrl);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * The Parcelable framework rebuilds instances through this public static field, which must
     * keep the name CREATOR.
     */
    public static final Creator<HelpBean> CREATOR = new Creator<HelpBean>() {
        @Override
        public HelpBean createFromParcel(Parcel in) {
            return new HelpBean(in);
        }

        @Override
        public HelpBean[] newArray(int size) {
            return new HelpBean[size];
        }
    };
}
