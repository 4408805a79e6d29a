// Unidentified outside class (only created, never used, by DownloadManager2): an empty stand-in.
package com.a.a;

public class e_2 {
}
