package com.qh.tesla.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Answer row (item type 0) under a FeedBackTitleBean; the text keeps its spans and links.
 */
public class FeedBackBean implements MultiItemEntity {
    private CharSequence title;

    public FeedBackBean(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() { return title; }

    @Override
    public int getItemType() {
        return 0;
    }
}
