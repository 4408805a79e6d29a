/*
 * A question row for an expandable multi-type list. getItemType 1 sets it apart from
 * FeedBackBean's 0, level 0 places it at the top, and the inherited sub-item list holds its
 * answers.
 */
package com.qh.tesla.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Question row (item type 1, level 0) that expands to its FeedBackBean answers.
 */
public class FeedBackTitleBean extends AbstractExpandableItem<FeedBackBean> implements MultiItemEntity {
    private String title;

    public FeedBackTitleBean(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }

    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
