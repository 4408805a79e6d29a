/*
 * Shows the user's collected media in a RecyclerView, plays an item on tap, and deletes collected
 * items either one at a time through the adapter or in batches through an edit mode. The list is
 * fetched from the server on load. Edit mode is toggled by an "action.Edit" broadcast, and checked
 * rows build up in list. A batch delete removes the checked rows from collectionList first, then
 * sends one request per queued row; each success clears that id from the in-memory ids,
 * AppContext's ids and the database before the next request goes out. currentMedPubId is shared by
 * the click, delete, retry and resume paths.
 */
package com.qh.tesla.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.adapter.EditAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.CollectionMedia;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.AnalyticsUtil;
import ralrono.th.greeandao.MediaEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表fragment
 */
public class MyCollectionFragment extends BaseFragment implements EditAdapter.OnEditCheckListener {

    /**
     * rightText shows "编辑" or "取消"; the load and resume paths make it visible only when at least
     * one row exists.
     */
    private TextView rightText, titleText;
    private EditAdapter adapter;
    /**
     * Holds the edit state after the receiver's toggle; onDeleteFinished resets it to false.
     */
    private boolean isEditMode;
    private int currentMediaId;
    /**
     * Used by the delete request, its retry (code 2) and onResume's row removal; a playback tap
     * also sets it, so the latest tap or delete decides its value.
     */
    private int currentMedPubId;
    private CheckBox selectAllBox;
    private Button deleteButton;
    private Button backButton;
    private RelativeLayout topLayout;
    private ImageView diskView;
    /**
     * Rows shown by the adapter; loadListHandler swaps in a new list object, so the adapter is
     * re-fed through replaceData instead of relying on the list it was built with.
     */
    private List<CollectionMedia> collectionList = new ArrayList<>();
    /**
     * Queue of rows still to delete; deleteSelected makes it the same object as list, so removing
     * the head here also shrinks the checked list.
     */
    private List<CollectionMedia> deleteList = new ArrayList<>();
    // 仅保存本地收藏列表
    private List<Integer> collection = new ArrayList<>();
    private boolean loaded = false;
    /**
     * Rows checked for batch deletion, in check order; filled by per-row checks or by select-all,
     * and cleared when edit mode ends or select-all is unchecked.
     */
    private List<CollectionMedia> list = new ArrayList<>();

    /**
     * Acts on "action.Edit" only when the extra currentPage is 1 and the adapter has rows; the
     * "caching_is_null" branch does nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.Edit")) {
                int currentPage = intent.getIntExtra("currentPage", 0);
                if (currentPage == 1 && adapter.getItemCount() > 0) { //判断哪个界面需要编辑操作
                    // isEdit carries the state before the toggle: true leaves edit mode and false
                    // enters it, and the negation at the end stores the new state. For example,
                    // isEdit=false shows the select-all box, sets "取消" and ends with isEditMode
                    // true.
                    isEditMode = intent.getBooleanExtra("isEdit", false);
                    if (isEditMode) {
                        // 恢复编辑按钮显示
                        selectAllBox.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        titleText.setVisibility(View.VISIBLE);
                        rightText.setText("编辑");
                        // 恢复全选按钮文字
                        selectAllBox.setChecked(false);
                        selectAllBox.setText("全选");
                        // 设置为非编辑模式
                        adapter.setEditModeAndReset(false);
                        // Forgets checked rows so a later batch delete starts from an empty
                        // selection.
                        list.clear();
                    } else {
                        selectAllBox.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE); //点击编辑按钮使删除按钮消失
                        titleText.setVisibility(View.GONE);
                        rightText.setText("取消");
                        adapter.setEditMode(true);
                    }
                    isEditMode = !isEditMode;
                }
            } else if (action.equals("caching_is_null")) {
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.Edit");
        filter.addAction("caching_is_null");
        // Paired with unregisterReceiver in onDestroy; both calls go through the hosting activity.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lift = LayoutInflater.from(getContext());
        View view = lift.inflate(R.layout.activity_collection, container, false);
        onViewSetup(view);
        Log.e("MyCollectionFragment", "onCreateView: ");
        // Loading starts as soon as the view is built, so each view re-creation re-reads the
        // collected ids and, when online, fetches the list again.
        onLazyLoad();
        return view;
    }

    /**
     * 构建界面
     *
     * @param view
     */
    @Override
    public void onViewSetup(View view) {
        topLayout = (RelativeLayout) view.findViewById(R.id.collection_top);
        rightText = (TextView) view.findViewById(R.id.collection_right_txt);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.collection_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        DividerItemDecoration deliver = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        listView.addItemDecoration(deliver);
        // A row tap converts the Media to a MediaPub and starts playback; the adapter's own delete
        // action sends a single delete request for that row.
        adapter = new EditAdapter(getContext(), collectionList, new EditAdapter.OnEditActionListener() {
            @Override
            public void onMediaClick(Media item) {
                MediaPub mediaPub = new MediaPub();
                mediaPub.setId(item.getId());
                mediaPub.setMedPubId(item.getMedPubId());
                mediaPub.setDataPath(item.getDataPath());
                mediaPub.setCopyright(item.getCopyright());
                mediaPub.setName(item.getName());
                mediaPub.setDescription(item.getDescription());
                mediaPub.setAlbumId(item.getAlbumId());
                mediaPub.setType(item.getType());
                mediaPub.setPictureUrl(item.getPictureUrl());
                mediaPub.setTimeUpdated(item.getTimeUpdated());
                mediaPub.setOriginUrl(item.getDataPath());

                // Album version and year-month come from the local database row found by medPubId,
                // not from the Media item.
                MediaEntity mediaEntity = MediaDbManager.getInstance().getMediaByMedPubId(item.getMedPubId());
                mediaPub.setVersion(mediaEntity.getAlbumVersion());
                mediaPub.setYearMonth(mediaEntity.getAlbumYearMonth());

                MediaPlayManager.getInstance(getContext()).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(getContext()).startPlayback();

                // Recorded so onResume can later drop this row when a sync has flagged a refresh.
                currentMedPubId = item.getMedPubId();
            }

            @Override
            public void onDeleteItem(int mediaId, int medPubId) {
                currentMediaId = mediaId;
                currentMedPubId = medPubId;

                // A single delete shares the batch handler; with deleteList empty, the handler
                // only clears the id locally and refreshes the adapter from collectionList.
                ApiRequests.getCollectionMedia(currentMedPubId, deleteHandler);
            }
        });
        // 多选框点击监听
        adapter.setOnCheckBoxClickListener(this);
        listView.setAdapter(adapter);
        listView.setItemAnimator(new DefaultItemAnimator());

        selectAllBox = (CheckBox) view.findViewById(R.id.collection_all);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 检查状态是否为主动操作引起
                if (buttonView.isPressed()) {
                    // isPressed filters out programmatic setChecked calls, such as the receiver's
                    // setChecked(false), so only a user tap changes the selection.
                    if (isChecked) {
                        // 清空列表，防止重复加入
                        list.clear();
                        selectAllBox.setText("反选");
                        deleteButton.setVisibility(View.VISIBLE);
                        // 全选按钮点击后将CollectionList列表上选中
                        list.addAll(collectionList);
                        // Copies every row into list, so the dialog count equals
                        // collectionList.size(); the size guard in onCheckedChanged2 then refuses
                        // further additions.
                        adapter.selectAll();
                    } else {
                        // 恢复全选按钮文字，仅在取消勾选时
                        selectAllBox.setText("全选");
                        // 清空列表，防止重复加入
                        list.clear();
                        // 恢复删除按钮显示状态
                        deleteButton.setVisibility(View.GONE);
                        // Passes true here, while leaving edit mode in the receiver and in
                        // onDeleteFinished passes false.
                        adapter.setEditModeAndReset(true);
                    }
                }
            }
        });
        titleText = (TextView) view.findViewById(R.id.collection_top_tv);
        deleteButton = (Button) view.findViewById(R.id.collection_delete);
        deleteButton.setOnClickListener(this);
        backButton = (Button) view.findViewById(R.id.collection_back_btn);
        backButton.setOnClickListener(this);

        // 转盘按钮点击
        diskView = (ImageView) view.findViewById(R.id.disk);
        diskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(getContext()).openAudioActivity();
            }
        });
    }

    /**
     * Reads the locally collected ids into collection, then requests the server list only when the
     * network is available; offline, the adapter keeps whatever collectionList already holds.
     */
    @Override
    public void onLazyLoad() {
        cancelLoadTask();
        collection = AppContext.getInstance().getCollectedMedPubIds();

        if (DeviceUtil.isNetworkAvailable()) {
            cancelPendingTask();
        }
    }

    private void cancelLoadTask() {
        // 此过滤器只被创建，并未注册
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    }

    public void cancelPendingTask() {
        ApiRequests.getCollectionMedias(loadListHandler);
    }

    /**
     * Retry codes match those the handlers pass to handleError: 1 refetches the list, 2 re-sends
     * the delete for currentMedPubId, and any other code does nothing.
     */
    @Override
    protected void onRetry(int i) {
        if (i == 1) {
            ApiRequests.getCollectionMedias(loadListHandler);
        } else if (i == 2) {
            ApiRequests.getCollectionMedia(currentMedPubId, deleteHandler);
        }
    }

    /**
     * Acts only when AppContext reports both a sync and a pending refresh. It clears the flag and
     * removes the first row whose medPubId equals currentMedPubId. For example, after tapping row
     * 42 and returning, row 42 is dropped and the title count falls by one.
     */
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(getActivity(), "我的收藏");
        if (AppContext.getInstance().isSyncing() && AppContext.getInstance().isNeedRefresh()) {
            // 更改值为false
            AppContext.getInstance().setNeedRefresh(false);
            for (int i = 0; i < collectionList.size(); i++) {
                if (collectionList.get(i).getMedPubId() == currentMedPubId) {
                    // 移除collection中的数据
                    collectionList.remove(i);
                    break;
                }
            }
            // 刷新adapter
            adapter.replaceData(collectionList);
            // 设置toptext
            titleText.setText("收藏列表(" + collectionList.size() + ")");

            // Only shows rightText; with zero rows it keeps whatever visibility it had.
            if (collectionList.size() > 0) {
                rightText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the delete button has a case; the back button is registered to this listener but falls
     * through the switch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.collection_delete:
                // 批量删除按钮
                showDeleteDialog();
                break;
        }
    }

    /**
     * 删除提示，确认删除
     */
    private void showDeleteDialog() {
        // The message counts list.size(). The later setCancelable(false) overrides the earlier
        // true, so only the two buttons close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("已选中" + list.size() + "个文件，确定删除？");
        builder.setCancelable(true);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 从collectionList中移除选中的内容，list为选中的需要删除的内容
                collectionList.removeAll(list);
                // Rows leave collectionList before any server call is made, so they are gone from
                // the data even if a later request fails.
                onDeleteFinished();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog delDialog = builder.create();
        delDialog.show();
    }

    /**
     * Leaves edit mode and resets the UI, starts the sequential delete, broadcasts "action.Delete"
     * and flags AppContext for a refresh.
     */
    private void onDeleteFinished() {
        // 设置为非编辑模式
        adapter.setEditModeAndReset(false);
        // 执行批量删除操作
        deleteSelected();
        selectAllBox.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        rightText.setText("编辑");
        // The count is what the adapter holds before the deletes finish; the handler rewrites the
        // title after the last response.
        titleText.setText("收藏列表(" + adapter.getItemCount() + ")");
        isEditMode = false;
        // 发出删除广播
        Intent intent = new Intent("action.Delete");
        getActivity().sendBroadcast(intent);
        AppContext.getInstance().setNeedRefresh(true);
    }

    /**
     * 删除选中数据
     * 依次调用删除接口删除，等待最后一个删除完成后刷新界面
     */
    private void deleteSelected() {
        // Assigns rather than copies, so the queue and the checked list are one object, and
        // emptying the queue also empties list.
        deleteList = list;
        deleteNext();
    }

    /**
     * Sends a request for the queue head without removing it; deleteHandler.onSuccess removes the
     * head and calls this again, so requests run one at a time in check order. For rows A, B, C: A
     * is sent, A's success sends B, and C's success empties the queue and refreshes the view. An
     * empty queue sends nothing.
     */
    private void deleteNext() {
        if (deleteList.size() > 0) {
            // Both ids come from the row's nested Media.
            currentMedPubId = deleteList.get(0).getMedia().getMedPubId();
            currentMediaId = deleteList.get(0).getMedia().getId();
            ApiRequests.getCollectionMedia(currentMedPubId, deleteHandler);
        }
    }

    /**
     * 选中
     */
    @Override
    public void onCheckedChanged2(int position, boolean isChecked) {
        // Checking a row shows the delete button and appends the row unless list is already as
        // long as collectionList. Unchecking removes entries by data path and hides the button
        // once list is empty. For example, after select-all on 3 rows, unchecking one leaves 2,
        // and checking it again adds it back because 2 < 3.
        if (isChecked) {
            deleteButton.setVisibility(View.VISIBLE);
            if (list.size() < collectionList.size()) {   //防止selectall多次加入
                list.add(collectionList.get(position));
            }
        } else {
            // Walks backwards so removals don't shift indices still to visit; every entry with the
            // same data path is removed.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(list.get(i).getMedia().getDataPath(), collectionList.get(position).getMedia().getDataPath())) {
                    list.remove(i);
                }
            }
            if (list.size() == 0) {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On success, replaces collectionList with the parsed array and shows its size in the title; a
     * failure goes to handleError with retry code 1.
     */
    private TextHttpResponseHandler loadListHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            handleError(statusCode, responseString, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            collectionList = JsonUtil.parseArray(responseString, CollectionMedia.class);
            adapter.replaceData(collectionList);
            titleText.setText("收藏列表(" + collectionList.size() + ")");
            if (collectionList.size() > 0) {
                rightText.setVisibility(View.VISIBLE);
            }
        }
    };

    private TextHttpResponseHandler deleteHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A failed delete is reported with retry code 2 for the same currentMedPubId; the queue
            // head is not removed, so the sequence resumes at the item that failed.
            handleError(statusCode, responseString, 2);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            loaded = true;
            if (deleteList.size() > 0) {
                // 移除已经删除的一项
                deleteList.remove(0);
            }
            // 移除collection中的删除项内容
            for (int i = 0; i < collection.size(); i++) {
                // Comparing an Integer with an int unboxes, so this is a value comparison;
                // remove(i) with an int removes by position.
                if (collection.get(i) == currentMedPubId) {
                    // 同步移除内存中保存的列表数据
                    collection.remove(i);
                    break;
                }
            }
            // 同步移除AppContext中保存的列表
            List<Integer> local = AppContext.getInstance().getCollectedMedPubIds();
            for (int i = 0; i < local.size(); i++) {
                if (local.get(i) == currentMedPubId) {
                    local.remove(i);
                    break;
                }
            }
            // 同步移除数据库中的内容
            MediaDbManager.getInstance().unmarkMediaCollected(currentMedPubId);

            // 如果还有待删除项则调用删除方法
            if (deleteList.size() > 0) {
                // deleteNext reads the new head, so currentMedPubId moves to the next row before
                // that row's response arrives.
                deleteNext();
            }
            // 如果所有的删除操作完成则刷新界面
            if (deleteList.size() == 0) {
                // 全选按钮文字恢复为初始状态
                selectAllBox.setText("全选");
                // 更新适配器数据
                adapter.resetData(collectionList);
                // 修改title
                titleText.setText("收藏列表(" + adapter.getItemCount() + ")");
                // rightText is hidden only when the adapter holds no rows after resetData.
                if (adapter.getItemCount() == 0) {
                    rightText.setVisibility(View.GONE);
                }
            }
        }
    };
}
