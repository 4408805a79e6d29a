// NotchScreenTool's INotchScreen (not served) under its obfuscated name: a_3 = NotchScreenCallback, b_2 = NotchScreenInfo.
package com.smarx.notchlib;

import android.graphics.Rect;

import java.util.List;

public interface a_2 {

    interface a_3 {
        void a(b_2 info);
    }

    class b_2 {
        public boolean a; // hasNotch
        public List<Rect> b; // notchRects
    }
}
