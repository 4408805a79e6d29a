/*
 * Video quality levels, each pairing a code such as "SD" with a display label; both lookups scan
 * values() and return NULL, never null, when no code matches, so "HD" gives HD and "8K" gives
 * NULL.
 */
package com.qh.tesla.ui;

import android.text.TextUtils;

public enum VideoDefinition {
    NULL("", ""), FD("FD", "流畅"), LD("LD", "标清"), SD("SD", "高清"), HD("HD", "超清"), TWO_K("2K", "2K"), FOUR_K("4K", "4K");

    public String index;

    public String value;


    VideoDefinition(String index, String value) {
        // Fields are public and have setters, and enum constants are shared, so changing one
        // changes it for every user and for later lookups.
        this.index = index;
        this.value = value;
    }

    public String getIndex() {
        return index;
    }

    public static VideoDefinition getEnumByIndex(String index) {
        if (TextUtils.isEmpty(index)) {
            return NULL;
        }
        for (VideoDefinition definition : VideoDefinition.values()) {
            if (definition.index.equals(index)) {
                return definition;
            }
        }
        return NULL;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static VideoDefinition format(String value){
        for (VideoDefinition definition : VideoDefinition.values()) {
            if (definition.index.equals(value)) {
                return definition;
            }
        }
        return NULL;
    }

}
