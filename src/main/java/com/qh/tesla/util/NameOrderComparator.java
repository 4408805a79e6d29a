package com.qh.tesla.util;

import java.util.Comparator;

public class NameOrderComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareOrder((String)lhs, (String)rhs);
    }

    /**
     * Unknown names, meaning those absent from resolutionCodes, sort after known names and
     * compare equal to each other.
     */
    public int compareOrder(String a, String b) {
        String a1 = AppConstants.resolutionCodes.get(a);
        String b1 = AppConstants.resolutionCodes.get(b);

        if (a1 == null) return b1 == null ? 0 : 1;
        if (b1 == null) return -1;

        return a1.compareTo(b1);
    }
}
