/*
 * Sorts name strings by comparing their AppConstants.editionCodes values as strings; if either
 * name has no code, the pair compares equal.
 */
package com.qh.tesla.util;

import java.util.Comparator;

public class ValueOrderComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareValues((String)lhs, (String)rhs);
    }

    public int compareValues(String a, String b) {
        String a1 = AppConstants.editionCodes.get(a);
        String b1 = AppConstants.editionCodes.get(b);

        if (a1 == null) return 0;
        if (b1 == null) return 0;

        return a1.compareTo(b1);
    }

}
