// Stand-in for the BGA QR code scanner (not served): no camera; a test or a run hands it a text with handleScanResult.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);
        void onCameraAmbientBrightnessChanged(boolean isDark);
        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Hands a scanned text on to the delegate, as the camera would on reading a code. */
    public void handleScanResult(String result) {
        if (delegate != null) delegate.onScanQRCodeSuccess(result);
    }

    // No camera here.
    public void startCamera() {
    }

    public void stopCamera() {
    }

    public void startSpot() {
    }

    public void stopSpot() {
    }

    public void showScanRect() {
    }

    public void onDestroy() {
        delegate = null;
    }
}
