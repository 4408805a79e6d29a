// Stand-in for Fast Android Networking's ConnectionQuality (not served); only named as a type.
package com.androidnetworking.common;

public enum ConnectionQuality {
}
