/*
 * Holds a fixed-size int array and a position marker that starts at -1; reset zeroes every element
 * and returns the marker to -1.
 */
package com.qh.tesla.util;

public class IntArrayBuffer {
    public static final String TAG = "m";
    private int[] data;
    private int index = -1;
    private int length;

    public IntArrayBuffer(int size) {
        this.data = new int[size];
        this.length = size;
    }

    public void reset () {
        index = -1;
        for (int i = 0;i < data.length;i ++) {
            data[i] = 0;
        }
    }
}
