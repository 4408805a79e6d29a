/*
 * A dialog that cannot be dismissed by the user; it lists nine age ranges and records which one is
 * tapped. On confirm it submits the choice, then downloads and stores the matching trial album.
 * Tapping a row sets selectedAge and selectedRange and repaints the rows through updateSelection.
 * tv_ok runs submitAge, which sends a statistics report and starts a callback chain: retryCallback
 * posts the age, and on success trialCallback fetches the album, saves it through MediaDbManager,
 * notifies the listener and dismisses. Both steps of the chain retry one second after each
 * failure, with no limit, through the shared Handler.
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AgeSelectBean;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DateUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;

import java.util.List;
import java.util.Map;

public class AgeSelectDialog extends DialogFragment implements View.OnClickListener {
    private LinearLayout layoutOne, layoutTwo, layoutThree, layoutFour, layoutFive, layoutSix, layoutSeven, layoutEight, layoutNine;
    private ImageView imageOne, imageTwo, imageThree, imageFour, imageFive, imageSix, imageSeven, imageEight, imageNine;
    private TextView confirmLabel;
    /**
     * Stays empty until a row is tapped, and submitAge refuses to send while it is empty. This
     * label is posted to the server and saved in AgeSelectBean. selectedRange is the shorter form,
     * sent only with the statistics report.
     */
    private String selectedAge = "";
    private String selectedRange = "";
    private AgeSelectListener listener;
    /**
     * Bound to the thread that constructs the fragment. Both callbacks post their one-second retry
     * runnables to it.
     */
    private Handler handler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));
        WindowManager.LayoutParams attr = window.getAttributes();
        attr.dimAmount = 0.6f;
        window.setAttributes(attr);

        Dialog d = getDialog();
        if (d != null) {

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Starts from the configuration's dp size and converts the scaled values back to
            // pixels. For example, a 1280 by 800 dp screen gives 1024 by 560 dp before conversion.
            int heightDisplayDpi = getResources().getConfiguration().screenHeightDp;
            int widthDisplayDpi = getResources().getConfiguration().screenWidthDp;
            int width = DeviceUtil.dipToPxByDensity((int) (widthDisplayDpi * 0.8));
            int height = DeviceUtil.dipToPxByDensity((int) (heightDisplayDpi * 0.7));

            d.getWindow().setLayout(width, height);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.age_selector, container);
        bindViews(view);
        // The dialog is not cancelable, ignores outside touches, and the key listener swallows
        // Back. Within this class it closes only through dismiss() in trialCallback's success
        // path.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning true consumes the Back key events. Every other key returns false and
                // gets the default handling.
                if (i == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    private void bindViews(View view) {
        // Routes taps on the nine row layouts and the confirm label to this fragment's onClick.
        // The image views are kept only so that updateSelection can repaint them.
        layoutOne = (LinearLayout) view.findViewById(R.id.ll_one);
        layoutTwo = (LinearLayout) view.findViewById(R.id.ll_two);
        layoutThree = (LinearLayout) view.findViewById(R.id.ll_three);
        layoutFour = (LinearLayout) view.findViewById(R.id.ll_four);
        layoutFive = (LinearLayout) view.findViewById(R.id.ll_five);
        layoutSix = (LinearLayout) view.findViewById(R.id.ll_six);
        layoutSeven = (LinearLayout) view.findViewById(R.id.ll_seven);
        layoutEight = (LinearLayout) view.findViewById(R.id.ll_eight);
        layoutNine = (LinearLayout) view.findViewById(R.id.ll_nine);
        layoutOne.setOnClickListener(this);
        layoutTwo.setOnClickListener(this);
        layoutThree.setOnClickListener(this);
        layoutFour.setOnClickListener(this);
        layoutFive.setOnClickListener(this);
        layoutSix.setOnClickListener(this);
        layoutSeven.setOnClickListener(this);
        layoutEight.setOnClickListener(this);
        layoutNine.setOnClickListener(this);
        imageOne = (ImageView) view.findViewById(R.id.iv_one);
        imageTwo = (ImageView) view.findViewById(R.id.iv_two);
        imageThree = (ImageView) view.findViewById(R.id.iv_three);
        imageFour = (ImageView) view.findViewById(R.id.iv_four);
        imageFive = (ImageView) view.findViewById(R.id.iv_five);
        imageSix = (ImageView) view.findViewById(R.id.iv_six);
        imageSeven = (ImageView) view.findViewById(R.id.iv_seven);
        imageEight = (ImageView) view.findViewById(R.id.iv_eight);
        imageNine = (ImageView) view.findViewById(R.id.iv_nine);
        confirmLabel = (TextView) view.findViewById(R.id.tv_ok);
        confirmLabel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row stores two labels and highlights itself. For example, ll_three sets selectedAge
        // to "25-35月龄体验版" and selectedRange to "25-35月", then highlights row 3. Tapping another
        // row overwrites both labels.
        switch (v.getId()) {
            case R.id.tv_ok:
                submitAge();
                break;
            case R.id.ll_one:
                selectedAge = "7-12月龄体验版";
                selectedRange = "7-12月";
                updateSelection(1);
                break;
            case R.id.ll_two:
                selectedAge = "13-24月龄体验版";
                selectedRange = "13-24月";
                updateSelection(2);
                break;
            case R.id.ll_three:
                selectedAge = "25-35月龄体验版";
                selectedRange = "25-35月";
                updateSelection(3);
                break;
            case R.id.ll_four:
                selectedAge = "2-3岁体验版";
                selectedRange = "2-3岁";
                updateSelection(4);
                break;
            case R.id.ll_five:
                selectedAge = "3-4岁体验版";
                selectedRange = "3-4岁";
                updateSelection(5);
                break;
            case R.id.ll_six:
                selectedAge = "4-5岁体验版";
                selectedRange = "4-5岁";
                updateSelection(6);
                break;
            case R.id.ll_seven:
                selectedAge = "5-6岁体验版";
                selectedRange = "5-6岁";
                updateSelection(7);
                break;
            case R.id.ll_eight:
                selectedAge = "6-7岁体验版";
                selectedRange = "6-7岁";
                updateSelection(8);
                break;
            case R.id.ll_nine:
                selectedAge = "7-8岁体验版";
                selectedRange = "7-8岁";
                updateSelection(9);
                break;
        }
    }

    /**
     * Static, so one instance is shared by every dialog. Both outcomes are only passed to LogUtil,
     * and the age submission does not wait for this report.
     */
    private static TextHttpResponseHandler statCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtil.logError("statistics_new", "统计年龄onFailure" + responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logError("statistics_new", "统计年龄onSuccess" + responseString);
        }
    };

    private void submitAge() {
        if (selectedAge.equals("")) {
            Toast.makeText(getContext(), "请选择宝宝的年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        // The current time goes through DateUtil's formatDayStart and then parseDayStart, and the
        // result is sent as the statistics report's time.
        Long startTime = DateUtil.parseDayStart(DateUtil.formatDayStart(System.currentTimeMillis()));
        // The report and the age post are sent one after the other without waiting. Only the age
        // post's callback continues the flow.
        ApiRequests.reportAgeGroup("age-group", selectedRange, startTime, statCallback);
        ApiRequests.postExpackageAge(selectedAge, retryCallback);
    }

    /**
     * Posts the chosen age until the server accepts it. Each failure schedules the same request
     * again after 1000 ms, and success moves on to fetching the trial album.
     */
    private TextHttpResponseHandler retryCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads selectedAge when the retry runs, so a row tapped in the meantime
                    // changes what is sent again.
                    ApiRequests.postExpackageAge(selectedAge, retryCallback);
                }
            },1000l);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            ApiRequests.getAlbumsRound(selectedAge, (AsyncHttpResponseHandler) trialCallback);
        }
    };

    /**
     * Handles the trial album response: parses it, stores the selection and the media, then
     * notifies the listener and dismisses the dialog.
     */
    private TextHttpResponseHandler trialCallback = new TextHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            AppContext.getInstance().setAdShown(true);
            // A body that does not parse as AlbumPublish clears any stored age selection, yet the
            // listener is still notified and the dialog dismissed.
            AlbumPublish album = JsonUtil.fromJson(responseBody, AlbumPublish.class);
            if (album != null) {
                Map map = JsonUtil.parseMap(responseBody);
                // The same body is parsed again as a map, only to take the raw albumXMedias value
                // and parse it into a typed list.
                List<AlbumXMedias> albumXMediasList = JsonUtil.parseArray(map.get("albumXMedias").toString(), AlbumXMedias.class);
                // An album with no media groups clears the age selection and returns before
                // notifying or dismissing, so the dialog stays open.
                if (albumXMediasList.size() == 0) {
                    AppContext.getInstance().setAgeSelect((AgeSelectBean) null);
                    return;
                }
                // Saves the selection first, then writes the album and each monthly media group to
                // the database, keyed by the album's cbsNumber and the group's yearsMonth.
                AgeSelectBean bean = new AgeSelectBean();
                bean.setAge(selectedAge);
                AppContext.getInstance().setAgeSelect(bean);
                MediaDbManager.getInstance().syncAlbumPublish(album, responseBody);
                for (AlbumXMedias albumXMedias : albumXMediasList) {
                    MediaDbManager.getInstance().saveMedias(albumXMedias.getMedias(), album.getCbsNumber(), albumXMedias.getYearsMonth());
                }
            } else {
                AppContext.getInstance().setAgeSelect((AgeSelectBean) null);
            }
            listener.onAgeSelected();
            dismiss();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            LogUtil.logError("tiyanbao", responseBody);
            // A failed album fetch is retried after one second with no limit, the same way as the
            // age post.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiRequests.getAlbumsRound(selectedAge, (AsyncHttpResponseHandler) trialCallback);
                }
            }, 1000l);
        }
    };

    /**
     * Repaints all nine rows so that only the chosen one is highlighted: that row gets the
     * age_select image on gray_ac, and the others get age_select_bg on white. An index outside 1
     * to 9 leaves every row unhighlighted.
     */
    private void updateSelection(int selectedIndex) {
        if (selectedIndex == 1) {
            imageOne.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutOne.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageOne.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutOne.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 2) {
            imageTwo.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutTwo.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageTwo.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutTwo.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 3) {
            imageThree.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutThree.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageThree.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutThree.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 4) {
            imageFour.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutFour.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageFour.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutFour.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 5) {
            imageFive.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutFive.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageFive.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutFive.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 6) {
            imageSix.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutSix.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageSix.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutSix.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 7) {
            imageSeven.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutSeven.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageSeven.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutSeven.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 8) {
            imageEight.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutEight.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageEight.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutEight.setBackgroundColor(getResources().getColor(R.color.white));
        }
        if (selectedIndex == 9) {
            imageNine.setImageDrawable(getResources().getDrawable(R.drawable.age_select));
            layoutNine.setBackgroundColor(getResources().getColor(R.color.gray_ac));
        } else {
            imageNine.setImageDrawable(getResources().getDrawable(R.drawable.age_select_bg));
            layoutNine.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Called after a fetched album has been handled, just before the dialog dismisses itself. It
     * is not called when the album has an empty media list.
     */
    public interface AgeSelectListener {
        void onAgeSelected();
    }
}
