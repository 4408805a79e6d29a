/*
 * Shows a dialog for caching a video or music item at a chosen stream definition and hands the
 * choice to a DownloadListener. onCreateDialog sizes the window, reads the "vid", "type" and
 * "title" arguments, binds the views and asks the server for a play auth, which playAuthCallback
 * stores in playAuth. loadTracks supplies the available TrackInfo list, and a delayed runnable
 * shows one row per known definition. Row taps set selectedTrack, and the two cache actions build
 * a VidAuth or a definition string from it. A 401 whose description contains "expired" either
 * opens login or refreshes the token and repeats the play-auth request.
 */
package com.qh.tesla.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class CenterDownloadDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Forwarded to from both the dialog's own dismiss listener and this fragment's onDismiss; may
     * stay null.
     */
    private DialogInterface.OnDismissListener dismissListener;

    private ImageView cancelButton;
    private TextView typeText;
    private TextView cacheAllText;
    private TextView cacheCurrentText;
    private TextView titleText, ldText, sdText, hdText, twoKText, fdText, fourKText, odText;
    private LinearLayout ldLayout, sdLayout, hdLayout, fourKLayout, fdLayout, odLayout, twoKLayout;

    /**
     * Replaced wholesale by loadTracks and may become null there; updateStreamViews and
     * checkPermission both handle null, and cacheCurrent reads the first element for music.
     */
    private List<TrackInfo> tracks = new ArrayList<>();

    /**
     * Defaults to the last "FD" track found by loadTracks, then follows whichever row the user
     * taps; cacheCurrent and cacheAll do nothing for non-music items while it is null.
     */
    private TrackInfo selectedTrack;

    private String title;
    /**
     * Filled asynchronously by playAuthCallback and copied into each VidAuth built by
     * cacheCurrent.
     */
    private String playAuth;
    private String videoId, mediaType;

    private DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * onDownloadAuth receives a ready VidAuth for the current item only; onDownloadDefinition
     * receives just a definition name such as "FD" for caching everything.
     */
    public interface DownloadListener {

        void onDownloadAuth(VidAuth vidAuth);

        void onDownloadDefinition(String definitionSelected);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Scans the whole list, so with two "FD" tracks the later one becomes the default selection.
     * The Handler is built on the calling thread's Looper, and its runnable runs 100 ms later;
     * updateStreamViews there writes to views that bindViews sets in onCreateDialog.
     */
    public void loadTracks(List<TrackInfo> trackList) {
        tracks = trackList;
        for (int i = 0; trackList != null && i < trackList.size(); i++) {
            if (trackList.get(i).getVodDefinition().equals("FD")) {
                selectedTrack = trackList.get(i);
            }
        }
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                checkPermission(tracks);
                updateStreamViews();
            }
        };
        handler.postDelayed(runnable, 100L);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog holds one dismiss listener, so this replaces the one set in onCreateDialog;
        // from here on the dialog calls this fragment, whose onDismiss calls dismissListener.
        if (dismissListener != null) {
            getDialog().setOnDismissListener(this);
        }
    }

    /**
     * Keeps DialogFragment's own dismiss handling first, then passes the same dialog to the
     * external listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_download);

        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
        Window window = dialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        int width = DeviceUtil.getScreenWidth(getContext());
        int height = DeviceUtil.getScreenHeight(getContext());
        // Both sides are 80% of the screen, truncated by the int cast; a 1080x1920 screen gives an
        // 864x1536 window.
        lp.width = (int) (width * 0.8);
        lp.height = (int) (height * 0.8);
        window.setAttributes(lp);

        // getArguments() must contain these keys; "type" equal to "music" switches both cache
        // actions to their music branch.
        videoId = getArguments().getString("vid");
        mediaType = getArguments().getString("type");
        title = getArguments().getString("title");

        bindViews(dialog);

        // Asynchronous; the dialog is returned before playAuth arrives, and a failure goes through
        // handleError with type 0.
        ApiRequests.getMediaPlayV2(videoId, playAuthCallback);

        return dialog;
    }

    /**
     * Only a null list counts as "no download permission" and shows the toast; an empty list
     * passes silently and simply leaves every row hidden.
     */
    private void checkPermission(List<TrackInfo> trackInfos) {
        if (trackInfos == null) {
            Toast.makeText(getContext(), "无权限下载", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only a 401 whose error_description contains "expired" is acted on; other codes or an
     * unparseable body do nothing. Both callbacks in this class pass 0, so from them an expired
     * token opens the login screen.
     */
    public void handleError(int code, String data, int type) {
        ErrorMessage errorMessage = JsonUtil.fromJson(data, ErrorMessage.class);
        if (errorMessage != null) {
            if (code == 401 && errorMessage.getError_description().contains("expired")) { // token失效
                if (type == 0) {
                    LoginNavigator.startLoginActivity(getActivity());
                } else {
                    ApiRequests.refreshToken(tokenCallback);
                }
            }
        }
    }

    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // Stores the new access_token globally before retrying, so the repeated getMediaPlayV2
            // call uses it.
            String token = JsonUtil.parseMap(responseString).get("access_token").toString();
            AppContext.getInstance().setAccessToken(token);
            ApiRequests.getMediaPlayV2(videoId, playAuthCallback);
        }
    };

    private TextHttpResponseHandler playAuthCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 0);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            AiyunPlay media = JsonUtil.fromJson(responseString, AiyunPlay.class);
            // The auth string is nested twice inside the response bean; cacheCurrent reads only
            // this extracted value.
            playAuth = media.getPlayAuth().getPlayAuth();

        }
    };

    /**
     * Every stream text view, the cancel icon and both cache texts route to onClick; the seven row
     * layouts are kept only so visibility and background can change.
     */
    private void bindViews(Dialog dialog) {
        fdLayout = dialog.findViewById(R.id.fl_ll);
        hdLayout = dialog.findViewById(R.id.hd_ll);
        ldLayout = dialog.findViewById(R.id.ld_ll);
        sdLayout = dialog.findViewById(R.id.sd_ll);
        odLayout = dialog.findViewById(R.id.od_ll);
        twoKLayout = dialog.findViewById(R.id.erk_ll);
        fourKLayout = dialog.findViewById(R.id.sik_ll);

        fdText = dialog.findViewById(R.id.fl_tv);
        fdText.setOnClickListener(this);

        hdText = dialog.findViewById(R.id.hd_tv);
        hdText.setOnClickListener(this);

        ldText = dialog.findViewById(R.id.ld_tv);
        ldText.setOnClickListener(this);

        sdText = dialog.findViewById(R.id.sd_tv);
        sdText.setOnClickListener(this);

        odText = dialog.findViewById(R.id.od_tv);
        odText.setOnClickListener(this);

        twoKText = dialog.findViewById(R.id.erk_tv);
        twoKText.setOnClickListener(this);

        fourKText = dialog.findViewById(R.id.sik_tv);
        fourKText.setOnClickListener(this);

        cancelButton = dialog.findViewById(R.id.cancel_tv);
        cancelButton.setOnClickListener(this);

        cacheCurrentText = dialog.findViewById(R.id.cache_cur_tv);
        cacheCurrentText.setOnClickListener(this);

        cacheAllText = dialog.findViewById(R.id.cach_all_tv);
        cacheAllText.setOnClickListener(this);

        titleText = dialog.findViewById(R.id.tv_title);
    }

    /**
     * Each recognised definition reveals its row and stores its TrackInfo as the text view's tag,
     * which onClick later reads back. Definitions outside the seven names are ignored, and a
     * repeated definition overwrites the earlier tag. The title is set even when the list is null
     * or empty.
     */
    private void updateStreamViews() {
        if (tracks != null && tracks.size() > 0) {
            for (TrackInfo track : tracks) {
                if (track.getVodDefinition().equals("LD")) {
                    ldLayout.setVisibility(View.VISIBLE);
                    ldText.setTag(track);
                } else if (track.getVodDefinition().equals("FD")) {
                    fdLayout.setVisibility(View.VISIBLE);
                    fdText.setTag(track);
                } else if (track.getVodDefinition().equals("HD")) {
                    hdLayout.setVisibility(View.VISIBLE);
                    hdText.setTag(track);
                } else if (track.getVodDefinition().equals("4K")) {
                    fourKLayout.setVisibility(View.VISIBLE);
                    fourKText.setTag(track);
                } else if (track.getVodDefinition().equals("SD")) {
                    sdLayout.setVisibility(View.VISIBLE);
                    sdText.setTag(track);
                } else if (track.getVodDefinition().equals("OD")) {
                    odLayout.setVisibility(View.VISIBLE);
                    odText.setTag(track);
                } else if (track.getVodDefinition().equals("2K")) {
                    twoKLayout.setVisibility(View.VISIBLE);
                    twoKText.setTag(track);
                }
            }
        }

        titleText.setText(title);
    }

    @Override
    public void onClick(View view) {

        // The first switch handles the action buttons and the second the stream rows; an id
        // matches at most one of them.
        switch (view.getId()) {
            case R.id.cancel_tv:
                dismiss();
                break;
            case R.id.cache_cur_tv:
                cacheCurrent();
                break;
            case R.id.cach_all_tv:
                cacheAll();
        }

        switch (view.getId()) {
            case R.id.fl_tv:
                // selectStream clears every row background first, so the highlight must come after
                // it; swapping the two lines would wipe the new highlight.
                selectStream((TrackInfo) fdText.getTag(), fdText.getText().toString());
                fdLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.hd_tv:
                selectStream((TrackInfo) hdText.getTag(), hdText.getText().toString());
                hdLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.sd_tv:
                selectStream((TrackInfo) sdText.getTag(), sdText.getText().toString());
                sdLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.ld_tv:
                selectStream((TrackInfo) ldText.getTag(), ldText.getText().toString());
                ldLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.erk_tv:
                selectStream((TrackInfo) twoKText.getTag(), twoKText.getText().toString());
                twoKLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.sik_tv:
                selectStream((TrackInfo) fourKText.getTag(), fourKText.getText().toString());
                fourKLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
            case R.id.od_tv:
                selectStream((TrackInfo) odText.getTag(), odText.getText().toString());
                odLayout.setBackgroundResource(R.drawable.stream_bg);
                break;
        }
    }


    private void resetBackgrounds() {
        fdLayout.setBackgroundResource(R.color.white_ee);
        hdLayout.setBackgroundResource(R.color.white_ee);
        ldLayout.setBackgroundResource(R.color.white_ee);
        sdLayout.setBackgroundResource(R.color.white_ee);
        odLayout.setBackgroundResource(R.color.white_ee);
        twoKLayout.setBackgroundResource(R.color.white_ee);
        fourKLayout.setBackgroundResource(R.color.white_ee);
    }

    /**
     * The text argument is not used; only the track is kept.
     */
    private void selectStream(TrackInfo trackInfo, String text) {
        selectedTrack = trackInfo;
        resetBackgrounds();
    }

    /**
     * Music ignores the user's row choice and uses the first track's definition; with an empty
     * list nothing happens and the dialog stays open. Video requires a selected row. In both cases
     * the dialog closes right after the listener call.
     */
    private void cacheCurrent() {
        if (mediaType.equals("music")) {
            if (tracks.size() > 0) {
                VidAuth vidAuth = new VidAuth();
                vidAuth.setVid(videoId);
                vidAuth.setPlayAuth(playAuth);
                vidAuth.setQuality(tracks.get(0).getVodDefinition(), false);
                listener.onDownloadAuth(vidAuth);
                dismiss();
            }
        } else if (selectedTrack != null) {
            VidAuth vidAuth = new VidAuth();
            vidAuth.setVid(videoId);
            vidAuth.setPlayAuth(playAuth);
            vidAuth.setQuality(selectedTrack.getVodDefinition(), false);
            listener.onDownloadAuth(vidAuth);
            dismiss();
        }
    }

    /**
     * Music always requests "FD" whatever tracks exist; video passes the selected row's
     * definition, or does nothing if none is selected.
     */
    private void cacheAll() {
        if (mediaType.equals("music")) {
            listener.onDownloadDefinition("FD");
            dismiss();
        } else if (selectedTrack != null) {
            listener.onDownloadDefinition(selectedTrack.getVodDefinition());
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is expected to carry a "type" string extra, which is shown in typeText.
        if (requestCode == 1) {
            String type = intent.getStringExtra("type");
            typeText.setText(type);
        }

    }

}
