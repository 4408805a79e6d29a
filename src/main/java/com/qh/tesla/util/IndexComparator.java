/*
 * Sorts MediaEntity objects by ascending getIndex() through the raw Comparator interface. compare
 * casts both arguments, so any other element type throws ClassCastException.
 */
package com.qh.tesla.util;

import java.util.Comparator;

import ralrono.th.greeandao.MediaEntity;

/**
 * 根据index 来排序
 */
public class IndexComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareIndex((MediaEntity) o1, (MediaEntity) o2);
    }

    /**
     * Uses explicit comparisons instead of subtraction, so very large or very small indexes cannot
     * overflow the result.
     */
    public int compareIndex(MediaEntity m1, MediaEntity m2) {
        int i1 = m1.getIndex();
        int i2 = m2.getIndex();
        if (i1 > i2) {
            return 1;
        } else if (i1 < i2) {
            return -1;
        } else {
            return 0;
        }
    }
}
