/*
 * Hands out one lazily created instance through double-checked locking; the private constructor
 * leaves getInstance as the only way to obtain it.
 */
package com.qh.tesla.download;

public class DownloadManager2 {

    private com.a.a.e_2 queue = new com.a.a.e_2();

    private static DownloadManager2 instance;

    private DownloadManager2(){

    }
    public static DownloadManager2 getInstance() {
        if(instance == null){
            synchronized (DownloadManager2.class) {
                if (instance == null)
                    instance = new DownloadManager2();
            }
        }
        return instance;
    }

}
