/*
 * Shows a floating list of cast target devices, sized to a share of the screen, with buttons to
 * refresh the search, open two help popups and open an online service page. Callers supply the
 * list through setDevices, a searcher through setDeviceSearcher and an item listener through
 * setOnTVitemClickListener. The adapter reads the devices field directly, so the rows shown are
 * whatever that field holds when the adapter is notified. Tapping a device passes its entry to the
 * listener and dismisses the dialog. The refresh button empties the list, shows the progress bar
 * and asks the searcher to browse again, and the bar stays until setDevices hides it.
 */
package com.qh.tesla.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.qh.tesla.R;
import com.qh.tesla.api.EventStats;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.ui.CastPresenter;
import com.qh.tesla.ui.MediaPlayActivity;
import com.qh.tesla.ui.WebActivity;
import com.qh.tesla.util.DeviceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择投射屏幕TV
 */
public class TVSelectDialog extends DialogFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * 加载进度View
     */
    private ProgressBar progressBar;
    /**
     * 投屏设备列表
     */
    private DeviceAdapter deviceAdapter;
    /**
     * 投屏设备列表点击接口
     */
    private OnTvItemClickListener itemClickListener;
    /**
     * 投屏设备数据列表
     */
    private List<LelinkServiceInfo> devices = new ArrayList<>();
    /**
     * Created in onCreateView. It holds only a weak reference to this dialog.
     */
    private RefreshHandler refreshHandler;

    private ImageView refreshButton;

    private AlertDialog.Builder alertBuilder;
    /**
     * Holds whichever help popup was shown last. Both help buttons reuse it, and it is dismissed
     * by the popup's back view or on a configuration change.
     */
    private AlertDialog helpDialog;
    private ImageView shadowHelpButton;
    private ImageView tipsHelpButton;
    private ImageView onlineServiceButton;

    /**
     * Optional outside dismiss listener, which onStart chains after this fragment's own onDismiss.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Must be set before the refresh button is tapped, because onClick calls restartBrowse on it
     * without a null check.
     */
    private CastPresenter deviceSearcher;

    public void setDeviceSearcher(CastPresenter deviceSearcher) {
        this.deviceSearcher = deviceSearcher;
    }

    /**
     * The adapter reads through the devices field, so replacing the reference is enough. It is
     * notified for any list once views exist. The spinner is hidden in every case.
     */
    public void setDevices(List<LelinkServiceInfo> devices) {
        this.devices = devices;
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
        }
        hideLoading();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * 展示前运行
     */
    @Override
    public void onStart() {
        super.onStart();
        // The host activity must be a MediaPlayActivity, or this cast throws ClassCastException.
        boolean isFull = ((MediaPlayActivity) getActivity()).isFullscreen;

        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_background));
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            // 转换Dp计算宽高
            int height = getResources().getConfiguration().screenHeightDp;
            // Takes the screen size in dp from the configuration and keeps 80 percent of the
            // height and 70 percent of the width. Each is converted through
            // DeviceUtil.dipToPxByDensity before the window layout is set. A 640 by 360 dp screen
            // gives 448 by 288 dp.
            int width = getResources().getConfiguration().screenWidthDp;
            height = (int) (height * 0.8);
            height = DeviceUtil.dipToPxByDensity(height);

            width = (int) (width * 0.7);
            width = DeviceUtil.dipToPxByDensity(width);
            dialog.getWindow().setLayout(width, height);
            // DialogFragment registers itself as the dialog's dismiss listener, and
            // setOnDismissListener replaces it. The wrapper therefore calls this fragment's
            // onDismiss first and the outside listener second.
            if (dismissListener != null) {
                final DialogInterface.OnDismissListener listener = dismissListener;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        TVSelectDialog.this.onDismiss(d);
                        listener.onDismiss(d);
                    }
                });
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this comes before the
        // inflate.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.tv_selector, container);

        // Devices passed in before the views existed are shown now. With an empty or null list,
        // the progress bar is left as the layout sets it.
        initViews(rootView);
        // 加载设备数据
        if (devices != null && devices.size() > 0 && deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
            hideLoading();
        }
        refreshHandler = new RefreshHandler(this);
        return rootView;
    }

    /**
     * 初始化view控件
     *
     * @param view 根布局
     */
    private void initViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_load);
        // 设备列表初始化
        RecyclerView rv_tv_list = (RecyclerView) view.findViewById(R.id.rv_tv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getDialog().getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_tv_list.setLayoutManager(layoutManager);
        // The adapter reads the devices field on every call, so a later replacement through
        // setDevices is picked up on the next notify.
        deviceAdapter = new DeviceAdapter();
        rv_tv_list.setAdapter(deviceAdapter);

        // 悬浮窗开启关闭帮助图
        shadowHelpButton = (ImageView) view.findViewById(R.id.iv_shadow_help);
        shadowHelpButton.setOnClickListener(this);
        // 刷新按钮
        refreshButton = (ImageView) view.findViewById(R.id.iv_shadow_refresh);
        refreshButton.setOnClickListener(this);
        // 局域网帮助图
        tipsHelpButton = (ImageView) view.findViewById(R.id.iv_tips_help);
        tipsHelpButton.setOnClickListener(this);
        // 在线客服
        onlineServiceButton = (ImageView) view.findViewById(R.id.iv_online_service);
        onlineServiceButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity, against the fields set in initViews.
        if (shadowHelpButton == view) {
            alertBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater _inflater = LayoutInflater.from(getActivity());
            View tipsView = _inflater.inflate(R.layout.dialog_shadow_help, null);
            View backView = tipsView.findViewById(R.id.iv_help_back);

            alertBuilder.setView(tipsView);
            alertBuilder.setCancelable(true);
            helpDialog = alertBuilder.show();

            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            // Each help popup is sized to this dialog's current root view, so it covers the same
            // area. The decor padding is cleared so the content fills that area.
            int width = getView().getWidth();
            int height = getView().getHeight();
            WindowManager.LayoutParams params = helpDialog.getWindow().getAttributes();
            params.width = width;
            params.height = height;

            helpDialog.getWindow().setAttributes(params);
            helpDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            if (backView != null) {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (helpDialog != null) {
                            helpDialog.dismiss();
                        }
                    }
                });
            }
        } else if (refreshButton == view) {
            // Clears the list and shows the progress bar before the new search. The bar stays
            // until setDevices delivers results.
            onRefresh();// 刷新设备列表显示
            deviceSearcher.restartBrowse();// 重新搜索设备
        } else if (tipsHelpButton == view) {
            // Same sizing and back-view handling as the other help popup, using a different
            // layout.
            alertBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater _inflater = LayoutInflater.from(getActivity());
            View tipsView = _inflater.inflate(R.layout.dialog_shadow_device_help, null);
            View backView = tipsView.findViewById(R.id.iv_device_help_back);

            alertBuilder.setView(tipsView);
            alertBuilder.setCancelable(true);
            helpDialog = alertBuilder.show();

            WindowManager manager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            int width = getView().getWidth();
            int height = getView().getHeight();
            WindowManager.LayoutParams params = helpDialog.getWindow().getAttributes();
            params.width = width;
            params.height = height;

            helpDialog.getWindow().setAttributes(params);
            helpDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
            if (backView != null) {
                backView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (helpDialog != null) {
                            helpDialog.dismiss();
                        }
                    }
                });
            }
        } else if (onlineServiceButton == view) {
            EventStats.countTvDialogClick(AppContext.getInstance());
            // Starts the web page from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK. The URL and title come from string resources, and type is
            // fixed at 1.
            Intent intent = new Intent(AppContext.getInstance(), WebActivity.class);
            intent.putExtra("url", AppContext.getInstance().getResources().getString(R.string.online_survice_address));
            intent.putExtra("type", 1);
            intent.putExtra("title", AppContext.getInstance().getResources().getString(R.string.online_survice_title));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }
    }

    /**
     * 横竖屏切换，关闭帮助弹窗
     *
     * @param newConfig 新配置
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
    }

    /**
     * 展示运行
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only a null list brings up the loading state here; an empty list is left as it is.
        if (devices == null) {
            onRefresh();
        }
    }


    /**
     * 刷新回调
     */
    @Override
    public void onRefresh() {
        // The list is cleared in place, which empties the same list object the caller passed to
        // setDevices. This must run after onCreateView, because the button and the bar are used
        // without a null check. With a null list, only the visibility changes.
        if (devices != null && deviceAdapter != null) {
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
        }
        refreshButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * 刷新结束，隐藏加载view
     */
    public void hideLoading() {
        // Does nothing before the views exist, so setDevices can call it early.
        if (refreshButton != null && progressBar != null) {
            refreshButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置设备点击监听
     *
     * @param iTVItemClickListener 设备点击接口
     */
    public void setOnTVitemClickListener(OnTvItemClickListener iTVItemClickListener) {
        itemClickListener = iTVItemClickListener;
    }

    /**
     * 投屏设备点击接口
     */
    public interface OnTvItemClickListener {
        /**
         * 设备点击
         *
         * @param serviceInfo 设备信息
         */
        void onItemClick(LelinkServiceInfo serviceInfo);
    }

    /**
     * 自定义ViewHolder
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView deviceIdText;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceIdText = (TextView) itemView.findViewById(R.id.tv_device_id);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position comes from the tag set in bindItem. The item listener must
                    // be set before a row is tapped, and the dialog closes after the device is
                    // passed on.
                    int position = (int) itemView.getTag();
                    itemClickListener.onItemClick(devices.get(position));
                    TVSelectDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * 投屏设备 Adapter
     */
    private class DeviceAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((DeviceViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public DeviceViewHolder createItemView(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.tv_item_show, viewGroup, false);
            return new DeviceViewHolder(itemView);
        }


        public void bindItem(DeviceViewHolder holder, int i) {
            holder.itemView.setTag(i);
            holder.deviceIdText.setText(devices.get(i).getName());
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty one.
            if (devices != null) {
                return devices.size();
            }
            return 0;
        }
    }

    /**
     * 刷新投屏设备Handler
     */
    static class RefreshHandler extends Handler {

        /**
         * The weak reference lets the dialog be garbage collected while messages are still queued.
         * handleMessage returns at once if the dialog is gone.
         */
        private WeakReference<TVSelectDialog> activityRef;

        public RefreshHandler(TVSelectDialog activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TVSelectDialog tvSelectDialog = activityRef.get();
            if (tvSelectDialog == null) {
                return;
            }
        }
    }
}
