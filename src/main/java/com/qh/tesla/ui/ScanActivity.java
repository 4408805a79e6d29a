/*
 * Scans QR codes with the camera view. Only scans whose text contains fileHost and a query string
 * are accepted, and their "id" parameter is looked up with ApiRequests.getQrCode. A lookup that
 * returns a qrNumber is reported and opens MediaPlayScanActivity with the returned album. Spotting
 * pauses while a lookup or the invalid-code dialog is pending, and restarts when the dialog button
 * is pressed. startScan requests the camera permission when it is needed. A 401 whose description
 * contains "expired" either refreshes the token through tokenCallback2 or opens login, depending
 * on the retry code.
 */
package com.qh.tesla.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import cz.msebera.android.httpclient.Header;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.ScanAlbumBean;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate {
  private QRCodeView qrCodeView;
  private RelativeLayout topLayout;
  private ImageView backButton;

  /**
   * Holds the last decoded text, written on every scan.
   */
  private String scanResult;
  /**
   * Scanned text must contain this host to be looked up. onRefresh may replace the value.
   */
  private String fileHost = "http://ttfilets.media.example";

  @Override
  public void onDestroy() {
    // The scanner view is released before the activity is destroyed.
    qrCodeView.onDestroy();
    super.onDestroy();
  }

  private TextHttpResponseHandler queryQrCallback = new TextHttpResponseHandler() {
    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
      Log.e("ScanActivity", "onSuccess statusCode:" + statusCode + "responseString:" + responseString);
      if (!TextUtils.isEmpty(responseString)) {
        // A missing qrNumber in the parsed response means no match, so the invalid-code dialog is
        // shown instead.
        ScanAlbumBean scanAlbumBean = JSONObject.parseObject(responseString, ScanAlbumBean.class);
        if (scanAlbumBean.qrNumber != null) {
          // The scan is reported without waiting for an answer. emptyCallback ignores the reply,
          // and the id is passed as a string.
          ApiRequests.reportAppScanSuccess(scanAlbumBean.qrNumber, scanAlbumBean.name,
              "" + scanAlbumBean.id,emptyCallback);
          // The camera is stopped before leaving this screen. onStart and onResume start it again
          // on return.
          qrCodeView.stopSpot();
          qrCodeView.stopCamera();
          Intent intent = new Intent(ScanActivity.this, MediaPlayScanActivity.class);
          intent.putExtra("video", scanAlbumBean);
          startActivity(intent);
        } else {
          showInvalidCodeDialog();
        }
      } else {
        showInvalidCodeDialog();
      }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
      Log.e("ScanActivity", "onFailure statusCode:" + statusCode + "responseString:" + responseString);
      // On 401, spotting resumes and retry code 10 makes handleError refresh the token instead of
      // opening login. Any other failure shows the invalid-code dialog, whose button resumes
      // spotting.
      switch (statusCode) {
        case 401:
          qrCodeView.startSpot();
          handleError(statusCode, responseString, 10);
          break;
        default:
          showInvalidCodeDialog();
          break;
      }
    }
  };

  private TextHttpResponseHandler emptyCallback = new TextHttpResponseHandler() {
    @Override
    public void onSuccess(int i, Header[] headers, String s) {

    }

    @Override
    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

    }
  };
  protected TextHttpResponseHandler tokenCallback2 = new TextHttpResponseHandler() {

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {

      // Stores the new access token for the whole app, then retries with the retryCode that
      // handleError saved before asking for the refresh.
      String accessToken = JsonUtil.parseMap(response).get("access_token").toString();
      AppContext.getInstance().setAccessToken(accessToken);
      retryRequest(retryCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
      // A failed refresh passes retry code 0, so a further expired 401 opens login instead of
      // refreshing again.
      handleError(statusCode, response, 0);
    }
  };

  @Override
  protected int getLayoutId() {
    return R.layout.activity_scan;
  }

  @Override
  public void onLoadMore() {
    topLayout = (RelativeLayout) findViewById(R.id.scan_top);
    qrCodeView = (ZXingView) findViewById(R.id.zxingview);
    backButton = (ImageView) findViewById(R.id.btn_back);
    backButton.setOnClickListener(this);
    // Routes decoded results to onScanQRCodeSuccess and camera failures to
    // onScanQRCodeOpenCameraError.
    qrCodeView.setDelegate(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_back) {
      finish();
    }
  }

  @Override
  public void onRefresh() {
    // Picks one of two hosts for fileHost with a substring test on a fixed string.
    if ("https://authts.media.example".contains("ttauthts")) {
      fileHost = "http://ttfilets.media.example";
    } else {
      fileHost = "http://filets.media.example";
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Both onStart and onResume call startScan, so a fresh launch runs it twice.
    startScan();
  }

  @Override
  protected void onResume() {
    super.onResume();
    startScan();
  }

  @Override
  protected void onStop() {
    // The camera is stopped here and restarted by startScan in onStart.
    qrCodeView.stopCamera();
    super.onStop();
  }

  @Override
  protected void onAudioChanged() {

  }

  @Override
  protected void retryRequest(int retryCode) {
  }

  @Override
  protected void onThemeChanged() {
    int resource = AppContext.getInstance().getPrimaryColor();
    // A value of 0 means no primary colour is set, and the layout keeps its own background.
    if (resource != 0) {
      topLayout.setBackgroundResource(resource);
    }

  }

  private void vibrate() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // Every decode vibrates for 200 ms, whether the code is valid or not.
    vibrator.vibrate(200);
  }

  @Override
  public void onScanQRCodeSuccess(String result) {
    scanResult = result;
    Log.e("ScanActivity", "onScanQRCodeSuccess: result=" + result);
    vibrate();
    // For example, text containing fileHost followed by "?id=42" sends "42" for lookup. Text
    // without the host or without "?" shows the dialog.
    if (!TextUtils.isEmpty(result) && result.contains(fileHost) && result.contains("?")) {
      // Spotting stops so that no second decode fires while the lookup is pending.
      qrCodeView.stopSpot();
      ApiRequests.getQrCode(Uri.parse(result).getQueryParameter("id"), queryQrCallback);
    } else {
      showInvalidCodeDialog();
    }
  }

  @Override
  public void onCameraAmbientBrightnessChanged(boolean isDark) {
  }

  @Override
  public void onScanQRCodeOpenCameraError() {
    // A camera failure asks for the permission again with the same request code, 999, only when
    // it is missing.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 999);
    }
  }

  private void showInvalidCodeDialog() {

    // The dialog cannot be cancelled, so its only button is the way back, and that button restarts
    // spotting.
    qrCodeView.stopSpot();
    new AlertDialog.Builder(ScanActivity.this).setTitle("提示").setMessage("二维码无效")
        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            qrCodeView.startSpot();
          }
        }).setCancelable(false).create().show();
  }


  /**
   * Below API 23 the camera permission is granted at install, so the camera starts directly.
   */
  public void startScan() {
    // 检查当前系统，如果高于6.0.则需要检查是否获得授权
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      // 如果没有授权
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // 请求授权
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 999);
      } else {
        qrCodeView.startCamera();

        qrCodeView.startSpot();
        qrCodeView.showScanRect();
      }

    } else {
      qrCodeView.startCamera();

      qrCodeView.startSpot();
      qrCodeView.showScanRect();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Every request code is handled the same way, and only the first result is checked. An empty
    // result array leaves the screen as it is.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      startScan();
    } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      finish();
    }
  }

  @Override
  public void handleError(int statusCode, String response, int retryCode) {
    ErrorMessage errorMessage = null;
    errorMessage = JsonUtil.fromJson(response, ErrorMessage.class);
    if (errorMessage != null) {
      switch (statusCode) {
        case 401:
          // Only an expired 401 acts. Retry code 0 opens login; any other code is stored in the
          // inherited retryCode field and a token refresh is requested.
          if (errorMessage.getError_description().contains("expired")) {
            if (retryCode == 0) {
              LoginNavigator.startLoginActivity(this);
            } else {
              this.retryCode = retryCode;
              ApiRequests.refreshToken(tokenCallback2);

            }
          }
          break;
        default:
          break;
      }
    }
  }
}
