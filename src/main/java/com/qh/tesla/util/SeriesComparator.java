package com.qh.tesla.util;

import java.util.Comparator;

/**
 * Orders age editions by month of age through AppConstants.ageCodes, so that "月龄版7月龄" comes
 * before "月龄版12月龄" and the last entry is the oldest age.
 */
public class SeriesComparator implements Comparator<String> {

    /**
     * Names absent from ageCodes sort before all known ages and compare as equal to each other.
     */
    @Override
    public int compare(String lhs, String rhs) {
        String a1 = AppConstants.ageCodes.get(lhs);
        String b1 = AppConstants.ageCodes.get(rhs);

        if (a1 == null) return b1 == null ? 0 : -1;
        if (b1 == null) return 1;

        return a1.compareTo(b1);
    }
}
