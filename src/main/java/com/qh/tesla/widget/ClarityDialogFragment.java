/*
 * Shows a floating list of video quality choices for one video, fetched over the network.
 * newInstance stores the video id and the current quality label in the arguments. onCreateView
 * reads them, sends the request with playInfoCallback as the response handler and sets up the
 * RecyclerView, while onStart places and sizes the window using fields of the hosting
 * MediaPlayActivity. On success the callback fills three index-aligned lists and attaches
 * ClarityAdapter. Tapping a row reports that index's URL, label and bean through
 * OnClarityItemClickListener, so a listener must be set before a row other than the current one is
 * tapped.
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.TvUrlBean;
import com.qh.tesla.bean.TvUrlBean.PlayInfoListBean.PlayInfoBean;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ClarityDialogFragment extends DialogFragment {
    private RecyclerView recyclerView;
    private OnClarityItemClickListener clarityListener;
    /**
     * Holds a display label that is compared against clarityLabels entries, not a definition code,
     * so callers pass label text like the ones onSuccess produces.
     */
    private String currentClarity;
    /**
     * These three lists stay index-aligned: entry i of clarityLabels, playUrls and playInfoList
     * all describe the same stream, and the adapter and the row click handler both rely on that.
     */
    private List<String> clarityLabels = new ArrayList<>();
    private List<PlayInfoBean> playInfoList = new ArrayList<>();
    private List<String> playUrls = new ArrayList<>();

    private TextHttpResponseHandler playInfoCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
            LogUtil.logDebug("tvCallBack", "获取TV播放URL失败" + errorResponse);
            // The response can arrive after the dialog has gone; with no dialog there is no
            // context for the toast, so it returns quietly.
            if (getDialog() == null) {
                return;
            }
            Toast toast = Toast.makeText(getDialog().getContext(), "获取清晰度失败，请重试", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // With no quality options to show, the dialog closes after the toast.
            ClarityDialogFragment.this.dismiss();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtil.logDebug("tvCallBack", "获取TV播放URL成功:" + responseString);
            TvUrlBean tvUrlBean = JsonUtil.fromJson(responseString, TvUrlBean.class);
            new PlayInfoBean();
            // Only mp4 entries with a known definition code become rows; for example, entries
            // (mp4, FD), (mp4, XX) and (m3u8, HD) yield labels [流畅] with one URL and one bean.
            List<PlayInfoBean> list = tvUrlBean.getPlayInfoList().getPlayInfo();
            if (list != null && list.size() > 0) {
                for (PlayInfoBean playInfoBean : list) {
                    if ("mp4".equals(playInfoBean.getFormat())) {
                        playInfoList.add(playInfoBean);
                        switch (playInfoBean.getDefinition()) {
                            case "FD":
                                clarityLabels.add("流畅");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "LD":
                                clarityLabels.add("标清");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "SD":
                                clarityLabels.add("高清");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "HD":
                                clarityLabels.add("超清");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "2K":
                                clarityLabels.add("2K");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "4K":
                                clarityLabels.add("4K");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            case "OD":
                                clarityLabels.add("原画");
                                playUrls.add(playInfoBean.getPlayURL());
                                break;
                            default:
                                // The bean was added before its definition was checked, so an
                                // unknown code removes that last entry again to keep playInfoList
                                // the same length as the other two lists.
                                playInfoList.remove(playInfoList.size() - 1);
                                break;
                        }
                    }
                }
                // The adapter is attached only when at least one row exists; otherwise the list
                // stays empty and the dialog stays open.
                if(clarityLabels.size()>0){
                    ClarityAdapter adapter = new ClarityAdapter();
                    recyclerView.setAdapter(adapter);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Casts the host to MediaPlayActivity and reads its fields directly, so this fragment only
        // works inside that activity.
        boolean isPortrate = ((MediaPlayActivity) getActivity()).isFullscreen;
        // The dialog height is the host's available height minus 10dp.
        int availableHeight = ((MediaPlayActivity) getActivity()).availableHeight - DeviceUtil.dipToPx(10.0f);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));
        WindowManager.LayoutParams params = window.getAttributes();
        // Anchors the window at the top-left, offset 15dp right and 55dp down, with no dimming
        // behind it.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.dimAmount = 0.0f;//设置阴影透明度
        params.x = DeviceUtil.dipToPx(15.0f);
        params.y = DeviceUtil.dipToPx(55.0f);
        window.setAttributes(params);
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics manager = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(manager);
            DeviceUtil.dipToPxByDensity(300.0f);
            // The width keeps a 16:9 ratio to the height, minus 10 pixels; multiplying before
            // dividing keeps integer precision, so a height of 540 gives 16*540/9 - 10 = 950.
            dialog.getWindow().setLayout(16 * availableHeight / 9 - 10, availableHeight);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window features have to be requested before content is inflated into the dialog, so this
        // comes first.
        getDialog().getWindow().requestFeature(1);
        View root = inflater.inflate(R.layout.tv_shadow_clarity, container);
        Bundle args = getArguments();
        String vid = args.getString("vid");
        currentClarity = args.getString("clarity");
        // The callback's onSuccess uses recyclerView, which initViews sets up right after this
        // call.
        ApiRequests.postJsonUrl(vid, playInfoCallback);
        initViews(root);
        return root;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_tv_clarity);
        // A tap on the outer layout closes the dialog.
        rootView.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClarityDialogFragment.this.dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getDialog().getContext()));
    }

    /**
     * Keeps the video id and current label in the arguments, which the framework restores when the
     * fragment is recreated.
     */
    public static ClarityDialogFragment newInstance(String vid, String clarity) {
        Bundle args = new Bundle();
        args.putString("vid",vid);
        args.putString("clarity",clarity);
        ClarityDialogFragment fragment = new ClarityDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    class ClarityAdapter extends RecyclerView.Adapter<ClarityViewHolder> {
        @Override
        public ClarityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(getDialog().getContext()).inflate(R.layout.tv_clarity_item, parent, false);
            return new ClarityViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(ClarityViewHolder holder, int position) {
            // The row position is stored as a tag so the holder's click handler can look up the
            // matching URL, label and bean.
            holder.itemView.setTag(Integer.valueOf(position));
            // The row whose label equals currentClarity gets the highlight background and text
            // colour.
            if (clarityLabels.get(position).equals(currentClarity)) {
                holder.clarityText.setText(clarityLabels.get(position));
                holder.clarityText.setBackgroundResource(R.drawable.tv_clarity_background);
                holder.clarityText.setTextColor(getResources().getColor(R.color.tv_shadow_select));
            } else {
                holder.clarityText.setText(clarityLabels.get(position));
            }
        }

        @Override
        public int getItemCount() {
            if (clarityLabels.size() > 0) {
                return clarityLabels.size();
            }
            return 0;
        }
    }

    class ClarityViewHolder extends RecyclerView.ViewHolder {
        private TextView clarityText;

        public ClarityViewHolder(final View itemView) {
            super(itemView);
            clarityText = (TextView) itemView.findViewById(R.id.tv_tv_clarity);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position tag set in onBindViewHolder for the row's current
                    // binding.
                    int position = (int) itemView.getTag();
                    String url = playUrls.get(position);
                    // Choosing the quality that is already active does nothing; a different choice
                    // is reported, and the dialog is not closed here.
                    if (!clarityLabels.get(position).equals(currentClarity)) {
                        clarityListener.onClarityItemSelected(url, clarityLabels.get(position), playInfoList.get(position));
                    }
                }
            });
        }
    }

    public void setOnClarityItemClickListener(OnClarityItemClickListener clarityListener) {
        this.clarityListener = clarityListener;
    }

    /**
     * Receives the stream URL, the display label and the full bean of the chosen row.
     */
    public interface OnClarityItemClickListener {
        void onClarityItemSelected(String url, String clarity, PlayInfoBean bean);
    }
}
