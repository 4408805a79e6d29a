/*
 * Lists the watch history kept by MediaDbManager in a swipeable RecyclerView and lets the user
 * select and delete entries. Every reload drops entries whose getYearMonth equals userPhone and
 * whose getVersion equals userAvatarUrl, unless loginType is "E". An "action.Edit" broadcast aimed
 * at page 2 toggles edit mode, and edit mode shows a select-all box and a delete button. Selection
 * lives in selectedList, fed by the row checkboxes and the select-all box. A confirmed delete
 * removes the rows from the database, reloads the list and broadcasts "action.Delete".
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.adapter.HistoryAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ralrono.th.greeandao.HistoryMedia;

public class HistoryFragment extends BaseFragment implements HistoryAdapter.OnHistoryCheckListener {

    private TextView topText;
    private boolean editMode;
    private CheckBox selectAllCheckBox;

    private HistoryAdapter adapter;

    private List<HistoryMedia> historyList = new ArrayList<>();

    /**
     * May briefly hold the same item twice, once from its own checkbox and once from select-all;
     * cancelLoadTask collapses duplicates before counting.
     */
    private List<HistoryMedia> selectedList = new ArrayList<>();

    private Button deleteButton;

    private boolean initialized = false;

    private RecyclerView recyclerView;

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the database on each resume; the header shows the count, or the
        // empty-history text when nothing is left.
        onLazyLoad();

        if (historyList.size() > 0) {
            topText.setVisibility(View.VISIBLE);
            topText.setText("历史记录(" + historyList.size() + ")");
        } else {
            topText.setVisibility(View.VISIBLE);
            topText.setText("还未有历史记录");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter("action.Edit");
        // Registered here and unregistered in onDestroy, so edit broadcasts are handled for the
        // whole fragment lifetime, even while its view is not shown.
        getActivity().registerReceiver(editReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // onViewSetup has to run first because onLazyLoad ends with adapter.setData, and the
        // adapter is created there.
        onViewSetup(view);
        onLazyLoad();

        return view;
    }

    @Override
    public void onViewSetup(View view) {
        topText = view.findViewById(R.id.history_top_tv);
        recyclerView = view.findViewById(R.id.history_recyclerview);
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // 添加分割线
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter receives the same historyList instance that cancelPendingTask later clears
        // and refills.
        adapter = new HistoryAdapter(getActivity(), historyList, new HistoryAdapter.OnHistoryActionListener() {
            @Override
            public void onMediaClick(MediaPub mediaPub) {
                AppContext.getInstance().setAutoPlay(true);
                MediaPlayManager.getInstance(getActivity()).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(getActivity()).startPlayback();
            }

            @Override
            public void onDeleteItem(int position) {
                // The header count comes from a fresh query with the same login filter, not from
                // historyList; for example, 5 visible rows minus this one shows "历史记录(4)".
                MediaDbManager.getInstance().deleteWatchHistory(position);
                List<HistoryMedia> mediaList = MediaDbManager.getInstance().getWatchHistory();
                if (!AppContext.getInstance().loginType.equals("E")) {
                    for (Iterator<HistoryMedia> iterator = mediaList.iterator(); iterator.hasNext(); ) {
                        HistoryMedia media = iterator.next();
                        if (AppContext.getInstance().userPhone.equals(media.getYearMonth()) && AppContext.getInstance().userAvatarUrl.equals(media.getVersion())) {
                            iterator.remove();
                        }
                    }
                }
                if (mediaList.size() > 0) {
                    topText.setText("历史记录(" + mediaList.size() + ")");
                } else {
                    topText.setText("还未有历史记录");
                }
            }
        });
        adapter.setOnCheckBoxClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        selectAllCheckBox = view.findViewById(R.id.history_all);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // isPressed limits this to real taps, so the programmatic setChecked(false) in
                // onDeleteConfirmed does not run the deselect branch again.
                if (buttonView.isPressed()) {
                    if (isChecked) {
                        selectAllCheckBox.setText("反选");
                        adapter.selectAll();
                        deleteButton.setVisibility(View.VISIBLE);
                        // Items already checked one by one are added again here; the duplicates
                        // are removed only when delete is pressed.
                        selectedList.addAll(historyList);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                        selectAllCheckBox.setText("全选");
                        adapter.deselectAll();
                        selectedList.clear();
                    }
                }

            }
        });

        deleteButton = view.findViewById(R.id.history_delete);
        deleteButton.setOnClickListener(this);

    }

    @Override
    public void onLazyLoad() {
        cancelPendingTask();
    }

    /**
     * clear and addAll keep the list object the adapter holds. The filter drops an entry only when
     * both fields match the current user, and is skipped entirely for login type "E".
     */
    private void cancelPendingTask() {
        historyList.clear();
        historyList.addAll(MediaDbManager.getInstance().getWatchHistory());

        if (!AppContext.getInstance().loginType.equals("E")) {
            for (Iterator<HistoryMedia> iterator = historyList.iterator(); iterator.hasNext(); ) {
                HistoryMedia media = iterator.next();
                if (AppContext.getInstance().userPhone.equals(media.getYearMonth()) && AppContext.getInstance().userAvatarUrl.equals(media.getVersion())) {
                    iterator.remove();
                }
            }
        }

        adapter.setData(historyList);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.history_delete) {
            cancelLoadTask();
        }
    }

    private void cancelLoadTask() {

        // Turns duplicate entries into one each, so the confirmation count matches the number of
        // distinct rows; 3 ticked rows plus select-all over 3 rows show 3, not 6.
        Set<HistoryMedia> set = new HashSet<>(selectedList);
        selectedList.clear();
        selectedList.addAll(set);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage("已选中" + selectedList.size() + "个文件，确定删除?")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDeleteConfirmed();
                        dialog.dismiss();

                    }
                });
        builder.show();
    }

    /**
     * Deletes before resetting the select-all box and leaving edit UI, then re-queries the
     * database so the header reflects what is actually stored. historyList now points to the fresh
     * query result rather than the list passed to the adapter.
     */
    private void onDeleteConfirmed() {
        deleteSelectedFromDb();
        selectAllCheckBox.setChecked(false);
        selectAllCheckBox.setText("全选");
        selectAllCheckBox.setVisibility(View.GONE);
        topText.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        adapter.closeAllSwipes();

        historyList = MediaDbManager.getInstance().getWatchHistory();

        if (!AppContext.getInstance().loginType.equals("E")) {
            for (Iterator<HistoryMedia> iterator = historyList.iterator(); iterator.hasNext(); ) {
                HistoryMedia media = iterator.next();
                if (AppContext.getInstance().userPhone.equals(media.getYearMonth()) && AppContext.getInstance().userAvatarUrl.equals(media.getVersion())) {
                    iterator.remove();
                }

            }
        }

        if (historyList.size() > 0) {
            topText.setVisibility(View.VISIBLE);
            topText.setText("历史记录(" + historyList.size() + ")");
        } else {
            topText.setVisibility(View.VISIBLE);
            topText.setText("还未有历史记录");
        }

        // Sent after the database change so receivers of "action.Delete" see the updated history.
        Intent intent = new Intent("action.Delete");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Rows are deleted by media id, then removed from the in-memory list and pushed to the adapter
     * before the selection is emptied.
     */
    private void deleteSelectedFromDb() {
        for (HistoryMedia media : selectedList) {
            MediaDbManager.getInstance().deleteWatchHistory(media.getMediaId());
        }
        historyList.removeAll(selectedList);
        adapter.replaceData(historyList);
        selectedList.clear();
    }

    @Override
    public void onRetry(int requestCode) {
        // Only request code 1 reloads; other codes are ignored.
        if (requestCode == 1) {
            cancelPendingTask();
        }
    }

    private BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.Edit")) {
                int currentPage = intent.getIntExtra("currentPage", 0);
                // Acts only when page 2 is current and there is at least one row, so an empty
                // history never enters edit mode.
                if (currentPage == 2 && adapter.getItemCount() > 0) {
                    editMode = intent.getBooleanExtra("isEdit", false);
                    // The extra reports the state being left: true restores the normal header with
                    // no padding, and false shows select-all and reserves 48 dp at the bottom for
                    // the delete button.
                    if (editMode) {
                        selectAllCheckBox.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        topText.setVisibility(View.VISIBLE);
                        topText.setText("历史记录(" + historyList.size() + ")");
                        adapter.closeAllSwipes();
                        recyclerView.setPadding(0, 0, 0, 0);
                    } else {
                        selectAllCheckBox.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                        topText.setVisibility(View.GONE);
                        adapter.enterEditMode();
                        adapter.deselectAll();
                        selectedList.clear();
                        recyclerView.setPadding(0, 0, 0, DeviceUtil.dipToPxByDensity(48.0F));
                    }
                    // The adapter receives the inverse of the extra, so "isEdit" true ends edit
                    // mode in the adapter and false starts it.
                    editMode = !editMode;
                    adapter.setEditMode(editMode);

                }
            }
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(editReceiver);
    }

    @Override
    public void onCheckedChanged3(int position, boolean isChecked) {
        if (isChecked) {
            deleteButton.setVisibility(View.VISIBLE);
            selectedList.add(historyList.get(position));
        } else {
            for (int i = selectedList.size() - 1; i >= 0; i--) {
                if (selectedList.get(i).getMediaId() == historyList.get(position).getMediaId()) {
                    selectedList.remove(i);
                }
            }
            if (selectedList.size() == 0) {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }
}
