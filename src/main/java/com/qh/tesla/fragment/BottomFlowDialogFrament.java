/*
 * Presents the quality options for a download as a bottom sheet and returns the user's pick to the
 * fragment that opened it. The tasks arrive as a serializable list argument. bindViews must run
 * before bindQualities, which shows the row for each known quality code and stores the matching
 * task as the tag of that row's text view. A tap hands the tagged task and the row's visible text
 * to selectQuality, then closes the sheet; cancel closes it without reporting.
 */
package com.qh.tesla.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class BottomFlowDialogFrament extends DialogFragment implements View.OnClickListener {
    private TextView    flTv, hdTv, ldTv, sdTv, odTv, erkTv, sikTv, cancelTv;
    /**
     * Overwritten by the argument list in bindQualities, so the initial empty list only matters
     * before that call.
     */
    private List<DownloadTask> qualities = new ArrayList<>();
    private LinearLayout flLayout, ldLayout, sdLayout, odLayout, hdLayout, erkLayout, sikLayout;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        // 设置Content前设定
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_flow_bottom);
        dialog.setCanceledOnTouchOutside(true); // 外部点击取消

        // 设置宽度为屏宽、靠近屏幕底部。
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM; // 紧贴底部
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        bindViews(dialog);
        bindQualities();
        return dialog;
    }

    /**
     * 设置视频清晰度显示布局
     */
    private void bindQualities() {
        // The argument under "qulityList" must be present and non-null, because size() is read on
        // it directly.
        qualities = (List<DownloadTask>) getArguments().getSerializable("qulityList");
        if (qualities.size() > 0) {
            // Each task whose code is LD, FD, SD, HD, OD, 2K or 4K makes its row visible, and
            // unknown codes are skipped. If two tasks share a code, the later one replaces the
            // earlier as the tag. For example, with tasks FD and HD only those two rows are made
            // visible, and tapping the HD row returns the HD task.
            for (DownloadTask item : qualities) {
                if (item.getQuality().equals("LD")) {
                        ldLayout.setVisibility(View.VISIBLE);
                        ldTv.setTag(item);
                } else if (item.getQuality().equals("FD")) {
                        flLayout.setVisibility(View.VISIBLE);
                        flTv.setTag(item);
                } else if (item.getQuality().equals("HD")) {
                        hdLayout.setVisibility(View.VISIBLE);
                        hdTv.setTag(item);
                } else if (item.getQuality().equals("4K")) {
                        sikLayout.setVisibility(View.VISIBLE);
                        sikTv.setTag(item);
                } else if (item.getQuality().equals("SD")) {
                        sdLayout.setVisibility(View.VISIBLE);
                        sdTv.setTag(item);
                } else if (item.getQuality().equals("OD")) {
                        odLayout.setVisibility(View.VISIBLE);
                        odTv.setTag(item);
                } else if (item.getQuality().equals("2K")) {
                        erkLayout.setVisibility(View.VISIBLE);
                        erkTv.setTag(item);
                }
            }
        }
    }

    /**
     * 绑定视图
     */
    private void bindViews(Dialog dialog) {
        flLayout = (LinearLayout) dialog.findViewById(R.id.fl_ll);
        hdLayout = (LinearLayout) dialog.findViewById(R.id.hd_ll);
        ldLayout = (LinearLayout) dialog.findViewById(R.id.ld_ll);
        sdLayout = (LinearLayout) dialog.findViewById(R.id.sd_ll);
        odLayout = (LinearLayout) dialog.findViewById(R.id.od_ll);
        erkLayout = (LinearLayout) dialog.findViewById(R.id.erk_ll);
        sikLayout = (LinearLayout) dialog.findViewById(R.id.sik_ll);

        flTv = (TextView) dialog.findViewById(R.id.fl_tv);
        flTv.setOnClickListener(this);
        hdTv = (TextView) dialog.findViewById(R.id.hd_tv);
        hdTv.setOnClickListener(this);
        ldTv = (TextView) dialog.findViewById(R.id.ld_tv);
        ldTv.setOnClickListener(this);
        sdTv = (TextView) dialog.findViewById(R.id.sd_tv);
        sdTv.setOnClickListener(this);
        odTv = (TextView) dialog.findViewById(R.id.od_tv);
        odTv.setOnClickListener(this);
        erkTv = (TextView) dialog.findViewById(R.id.erk_tv);
        erkTv.setOnClickListener(this);
        sikTv = (TextView) dialog.findViewById(R.id.sik_tv);
        sikTv.setOnClickListener(this);
        cancelTv = (TextView) dialog.findViewById(R.id.flow_cancel_tv);
        cancelTv.setOnClickListener(this);
    }


    @Override
    public void onClick(View newView) {
        switch (newView.getId()) {
            // Each quality case passes its own view's tag and label; the tag is null for a row
            // that bindQualities never tagged.
            case R.id.fl_tv:
                selectQuality(((DownloadTask) flTv.getTag()), flTv.getText().toString());
                dismiss();
                break;
            case R.id.hd_tv:
                selectQuality(((DownloadTask) hdTv.getTag()), hdTv.getText().toString());
                dismiss();
                break;
            case R.id.sd_tv:
                selectQuality(((DownloadTask) sdTv.getTag()), sdTv.getText().toString());
                dismiss();
                break;
            case R.id.ld_tv:
                selectQuality(((DownloadTask) ldTv.getTag()), ldTv.getText().toString());
                dismiss();
                break;
            case R.id.od_tv:
                selectQuality(((DownloadTask) odTv.getTag()), odTv.getText().toString());
                dismiss();
                break;
            case R.id.erk_tv:
                selectQuality(((DownloadTask) erkTv.getTag()), erkTv.getText().toString());
                dismiss();
                break;
            case R.id.sik_tv:
                selectQuality((DownloadTask) sikTv.getTag(), sikTv.getText().toString());
                dismiss();
                break;
            // Cancel reports nothing, so the opener keeps whatever pick it already had.
            case R.id.flow_cancel_tv:
                dismiss();
                break;
        }
    }

    /**
     * Stores the task in AppContext's video config rather than in the intent, puts the label under
     * "type", and calls the target fragment's onActivityResult directly with request code 1 and
     * RESULT_OK. The opener must have set a target fragment, and it must read the config back
     * before another pick overwrites it.
     */
    private void selectQuality(DownloadTask downloadItem, String content) {
        Intent intent = new Intent();
        AppContext.getInstance().setVideoConfig(downloadItem);
        intent.putExtra("type", content);
        getTargetFragment().onActivityResult(1, Activity.RESULT_OK, intent);
    }
}
