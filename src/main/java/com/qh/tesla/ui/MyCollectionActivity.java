/*
 * Shows the user's collected media from the server and lets them play one item or delete one or
 * many. onRefresh registers a connectivity receiver and, when online, requests the list;
 * listCallback parses it into collections and hands it to EditAdapter. The right-hand text toggles
 * edit mode, and row checkboxes and the select-all box fill selectedItems. Confirming a delete
 * makes deleteQueue refer to that same list and removes items one server request at a time through
 * deleteCallback. mediaPubId is shared by the play, delete, retry and resume paths and holds the
 * medPubId of the last item acted on.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.qh.tesla.util.AnalyticsUtil;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import ralrono.th.greeandao.MediaEntity;

/**
 * Implements EditAdapter.OnEditCheckListener so that per-row checkbox changes arrive in
 * onCheckedChanged2.
 */
public class MyCollectionActivity extends BaseActivity implements EditAdapter.OnEditCheckListener {

    /**
     * List shown by the adapter; replaced by a newly parsed list on each load and shrunk locally
     * on delete and on resume.
     */
    private List<CollectionMedia> collections = new ArrayList<CollectionMedia>();

    private TextView topTitle;
    private CheckBox allCheck;
    private Button deleteButton;
    private Button backButton;
    private RelativeLayout topLayout;
    private EditAdapter adapter;
    private boolean editMode;
    private ImageView diskIcon;
    private TextView rightText;


    //批量删除用
    private List<CollectionMedia> deleteQueue = new ArrayList<CollectionMedia>();
    private int clickedPosition;
    /**
     * medPubId of the item most recently played or sent for deletion; retryRequest(2) resends the
     * delete for it and onResume drops the matching row.
     */
    private int mediaPubId;
    /**
     * Collected medPubIds taken from AppContext in onRefresh; each successful delete removes its
     * id from this list.
     */
    private List<Integer> collectionIds = new ArrayList<Integer>();

    /**
     * Set once any delete succeeds, so the back button reports RESULT_OK to the caller.
     */
    private boolean changed = false;
    /**
     * Items ticked in edit mode; cleared on cancel and on select-all changes, and emptied by the
     * delete queue because queueSelectedForDelete makes deleteQueue this same list object.
     */
    private List<CollectionMedia> selectedItems = new ArrayList<CollectionMedia>();

    @Override
    protected void onThemeChanged() {
        // A value of 0 is skipped, leaving the header's background as laid out; any other value is
        // applied as a background resource id.
        int primaryColor = AppContext.getInstance().getPrimaryColor();
        if (primaryColor != 0) {
            topLayout.setBackgroundResource(primaryColor);
        }
        updateDiskIcon(primaryColor);
    }

    /**
     * The icon is shown only while a player exists and its play state is 3, is hidden for any
     * other state, and is left as it was when there is no player.
     */
    private void updateDiskIcon(int primaryColor) {
        if (MediaPlayManager.getInstance(this).getPlayer() != null) {
            if (MediaPlayManager.getInstance(this).getPlayState() == 3) {
                diskIcon.setVisibility(View.VISIBLE);
            } else {
                diskIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAudioChanged() {
        updateDiskIcon(AppContext.getInstance().getPrimaryColor());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in registerNetworkReceiver, which onRefresh calls.
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collection;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collection_back_btn:
                if (changed) {//有改变，通知上级Activity
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.collection_delete:
                onCompletion2();
                break;
        }
    }

    /**
     * Asks for confirmation before a batch delete; setCancelable is called twice and the later
     * false wins, so back presses and outside taps don't close the dialog, only its buttons do.
     */
    private void onCompletion2() {//删除点击
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除？");
        builder.setCancelable(true);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Selected rows leave the local list at once, before any server request; the
                // adapter is re-synced with collections only when the delete queue empties in
                // deleteCallback.
                collections.removeAll(selectedItems);
                onSeekComplete2();
                dialogInterface.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);//点击屏幕不关闭dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the queued deletes and returns the header to its non-edit layout; the title count is
     * taken from the adapter here and set again once the last delete has succeeded.
     */
    private void onSeekComplete2() {
        queueSelectedForDelete();
        allCheck.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        topTitle.setVisibility(View.VISIBLE);
        rightText.setText("编辑");
        topTitle.setText("收藏列表(" + adapter.getItemCount() + ")");
        editMode = false;
    }

    private void queueSelectedForDelete() {
        // Assigns the reference, not a copy, so removing the head of deleteQueue after each
        // success also removes it from selectedItems.
        deleteQueue = selectedItems;
        deleteNextItem();
    }

    /**
     * Binds views and listeners; adapter, allCheck, topTitle, rightText and diskIcon are assigned
     * only here, so this must run before any callback uses them.
     */
    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.collection_top);
        rightText = (TextView) findViewById(R.id.collection_right_txt);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {//点击取消
                    allCheck.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    topTitle.setVisibility(View.VISIBLE);
                    rightText.setText("编辑");
                    // When the box was checked, setChecked(false) fires allCheck's listener, which
                    // calls setEditModeAndReset(true); the setEditModeAndReset(false) call below
                    // runs after it, so the adapter still ends up out of edit mode.
                    allCheck.setChecked(false);
                    allCheck.setText("全选");
                    adapter.setEditModeAndReset(false);
                    selectedItems.clear();
                } else {//点击编辑
                    allCheck.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    topTitle.setVisibility(View.GONE);
                    rightText.setText("取消");
                    adapter.setEditMode(true);
                }
                // Flipped after either branch, so each tap alternates between the edit and normal
                // layouts.
                editMode = !editMode;
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.collection_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new EditAdapter(this, collections, new EditAdapter.OnEditActionListener() {
            @Override
            public void onMediaClick(Media media) {
                // Copies the row's Media into a MediaPub for the player; originUrl reuses the data
                // path.
                MediaPub mediaPub = new MediaPub();
                mediaPub.setId(media.getId());
                mediaPub.setMedPubId(media.getMedPubId());
                mediaPub.setDataPath(media.getDataPath());
                mediaPub.setCopyright(media.getCopyright());
                mediaPub.setName(media.getName());
                mediaPub.setDescription(media.getDescription());
                mediaPub.setAlbumId(media.getAlbumId());
                mediaPub.setType(media.getType());
                mediaPub.setPictureUrl(media.getPictureUrl());
                mediaPub.setTimeUpdated(media.getTimeUpdated());
                mediaPub.setOriginUrl(media.getDataPath());
                // Album version and year-month are not taken from Media but from the local
                // database row found by this medPubId.
                MediaEntity mediaEntity = MediaDbManager.getInstance().getMediaByMedPubId(media.getMedPubId());
                mediaPub.setVersion(mediaEntity.getAlbumVersion());
                mediaPub.setYearMonth(mediaEntity.getAlbumYearMonth());

                MediaPlayManager.getInstance(MyCollectionActivity.this).setMediaPub(mediaPub);
                MediaPlayManager.getInstance(MyCollectionActivity.this).startPlayback();
                // Recorded so that onResume can drop this row when a refresh is pending while
                // syncing.
                mediaPubId = media.getMedPubId();
            }

            @Override
            public void onDeleteItem(int position, int id) {
                // Single-row delete from the adapter; it shares deleteCallback with the batch
                // path, so a success runs the same bookkeeping.
                clickedPosition = position;
                mediaPubId = id;
                ApiRequests.getCollectionMedia(mediaPubId, deleteCallback);
            }

        });
        adapter.setOnCheckBoxClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        allCheck = (CheckBox) findViewById(R.id.collection_all);
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking clears selectedItems before copying every current item into it, so
                // repeated checks don't duplicate entries; unchecking clears the selection and
                // keeps the adapter in edit mode with its rows reset.
                if (b) {
                    selectedItems.clear();
                    allCheck.setText("反选");
                    selectedItems.addAll(collections);
                    adapter.selectAll();
                } else {
                    allCheck.setText("全选");
                    selectedItems.clear();
                    adapter.setEditModeAndReset(true);
                }
            }
        });
        topTitle = (TextView) findViewById(R.id.collection_top_tv);
        deleteButton = (Button) findViewById(R.id.collection_delete);
        deleteButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.collection_back_btn);
        backButton.setOnClickListener(this);
        diskIcon = (ImageView) findViewById(R.id.disk);
        diskIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayManager.getInstance(MyCollectionActivity.this).openAudioActivity();
            }
        });
    }

    /**
     * Sends a delete request for the head of the queue only; deleteCallback removes the head on
     * success and calls this again, so one request is in flight at a time, and an empty queue
     * sends nothing. For selected A, B, C: A is requested, its success removes A and requests B,
     * and so on until the queue is empty.
     */
    private void deleteNextItem() {
        if (deleteQueue.size() > 0) {
            mediaPubId = deleteQueue.get(0).getMedia().getMedPubId();
            clickedPosition = deleteQueue.get(0).getMedia().getId();
            ApiRequests.getCollectionMedia(mediaPubId, deleteCallback);
        }
    }

    private TextHttpResponseHandler listCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            // Request code 1 makes retryRequest reload the whole list.
            errorState.setErrorType(1);
            handleError(statusCode, response, 1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // The field now points at the newly parsed list, so later local removals act on it.
            collections = JsonUtil.parseArray(response, CollectionMedia.class);
            adapter.replaceData(collections);
            topTitle.setText("收藏列表(" + collections.size() + ")");

            errorState.setErrorType(4);

            // The edit text is shown only here and in onResume; an empty result leaves its
            // visibility unchanged.
            if (collections.size() > 0) {
                rightText.setVisibility(View.VISIBLE);
            }
        }
    };

    private TextHttpResponseHandler deleteCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            // A failed delete is passed to handleError with request code 2, which retryRequest maps
            // back to the delete of the current mediaPubId. The queue advances only on success.
            handleError(statusCode, response, 2);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            changed = true;
            if (deleteQueue.size() > 0) {
                deleteQueue.remove(0);
            }
            //从收藏Id列表中删除该项
            for (int i = 0; i < collectionIds.size(); i++) {
                // The Integer is unboxed for the comparison, so ids match by value; only the first
                // match is removed.
                if (collectionIds.get(i) == mediaPubId) {
                    collectionIds.remove(i);
                    break;
                }
            }
            // The same id is removed from AppContext's collected list, again stopping at the first
            // match.
            List<Integer> selectedIds = AppContext.getInstance().getCollectedMedPubIds();
            for (int i = 0; i < selectedIds.size(); i++) {
                if (selectedIds.get(i) == mediaPubId) {
                    selectedIds.remove(i);
                    break;
                }
            }

            // Clears the collected mark in the local database for the same id.
            MediaDbManager.getInstance().unmarkMediaCollected(mediaPubId);
            //还有没删除的项，则继续删除队列中的下一项。
            if (deleteQueue.size() > 0) {
                deleteNextItem();
            }

            // deleteNextItem only sends a request and doesn't shrink the queue, so this block runs
            // only when the item just removed was the last one; it resets the select-all label,
            // re-syncs the adapter and hides the edit text when nothing is left.
            if (deleteQueue.size() == 0) {
                allCheck.setText("全选");
                adapter.resetData(collections);
                topTitle.setText("收藏列表(" + adapter.getItemCount() + ")");
                if (adapter.getItemCount() == 0) rightText.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, "我的收藏");

        // Runs only when AppContext both asks for a refresh and is syncing; the flag is cleared
        // first so the removal happens once. It drops the first row whose medPubId equals
        // mediaPubId, e.g. after playing item 42, returning with both flags set removes the row
        // for 42.
        if (AppContext.getInstance().isNeedRefresh() && AppContext.getInstance().isSyncing()) {
            AppContext.getInstance().setNeedRefresh(false);
            for (int i = 0; i < collections.size(); i++) {
                if (collections.get(i).getMedPubId() == mediaPubId) {
                    collections.remove(i);
                    break;
                }
            }
            adapter.replaceData(collections);
            topTitle.setText("收藏列表(" + collections.size() + ")");
            if (collections.size() > 0) {
                rightText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        AnalyticsUtil.onPageEnd(this, "我的收藏");
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // The receiver registered here is unregistered in onDestroy.
        registerNetworkReceiver();

        // Keeps AppContext's collected-id list for the delete bookkeeping in deleteCallback.
        collectionIds = AppContext.getInstance().getCollectedMedPubIds();

        // When offline, no request is sent and the error state gets type 1, the same type a failed
        // list load sets.
        if (!DeviceUtil.isNetworkAvailable()) {
            errorState.setErrorType(1);
        } else {
            onPrepared2();
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        skipNextNetworkAlert = true;
    }

    public void onPrepared2() {
        errorState.setErrorType(2);
        ApiRequests.getCollectionMedias(listCallback);
    }

    @Override
    protected void retryRequest(int requestCode) {
        // Code 1 comes from listCallback's failure and reloads the list; codes other than 1 or 2
        // do nothing.
        if (requestCode == 1) {
            ApiRequests.getCollectionMedias(listCallback);
        } else if (requestCode == 2) {
            ApiRequests.getCollectionMedia(mediaPubId, deleteCallback);
        }
    }

    @Override
    public void onCheckedChanged2(int position, boolean isChecked) {
        // A checked row is added only while the selection is smaller than the list, which caps it
        // at the list's size.
        if (isChecked) {
            if (selectedItems.size() < collections.size()) {
                selectedItems.add(collections.get(position));
            }

        } else {
            // Unchecking removes every selected entry whose media data path equals this row's,
            // scanning from the end so removals don't shift indices still to be visited; e.g.
            // selected [a, b, a] with row a leaves [b]. TextUtils.equals treats two null paths as
            // equal.
            for (int index = selectedItems.size() - 1; index >= 0; index--) {
                if (TextUtils.equals(selectedItems.get(index).getMedia().getDataPath(), collections.get(position).getMedia().getDataPath())) {
                    selectedItems.remove(index);
                }
            }
        }
    }
}
