// Stand-in for Fast Android Networking's ConnectionQualityChangeListener (not served): a(..) = onChange.
package com.androidnetworking.f;

import com.androidnetworking.b.d_2;

public interface c_2 {
    void a(d_2 connectionQuality, int currentBandwidth);
}
