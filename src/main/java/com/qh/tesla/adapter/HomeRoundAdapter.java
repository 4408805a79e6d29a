/*
 * Shows each HomeMainContentBean as a titled round row with a non-scrolling two-column grid of
 * albums. A recycled row that already has a HomeRecyclerViewAdapter keeps it and only receives new
 * data and selections. Every album in row 0 is marked selected, so its badge shows; albums in
 * other rows are not. An item click is dropped during a refresh and asks for login when needed.
 * Otherwise it reports the tapped index to RoundItemListener, finds a resume index in
 * MediaDbManager, and opens a HomePopup anchored at the tapped card.
 */
package com.qh.tesla.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HomeMainContentBean;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.widget.HomePopup;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.util.ArrayList;
import java.util.List;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

/**
 * 首页-内容的适配器，内嵌套一层RecyclerView
 */

public class HomeRoundAdapter extends BaseQuickAdapter {

    private RoundItemListener listener;
    private SmartRefreshLayout refreshLayout;

    public HomeRoundAdapter(@Nullable List<HomeMainContentBean> data, SmartRefreshLayout refreshLayout) {
        super(R.layout.item_home_round, data);
        this.refreshLayout = refreshLayout;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Object item) {
        bindRound((RoundViewHolder) helper, (HomeMainContentBean) item);

    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new RoundViewHolder(view);
    }

    protected void bindRound(@NonNull RoundViewHolder holder, HomeMainContentBean data) {
        final int position = holder.getAdapterPosition();
        holder.title.setText(data.getName());
        holder.list.setLayoutManager(new GridLayoutManager(mContext, 2) {// 禁止接触滑动
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        // Example: row 0 with 3 albums gives [true, true, true], and any other row gives all
        // false.
        List<Boolean> selections = new ArrayList<>();
        int dataSize = data.getAlbumXMedias().size();
        for (int i = 0; i < dataSize; i++) {
            if (position == 0) {
                selections.add(true);
            } else {
                selections.add(false);
            }
        }
        // The adapter and its listener are created only on the first bind of a row view. After
        // that, only data and selections are swapped, so the listener must not depend on values
        // captured from this bind.
        if (holder.list.getAdapter() == null) {
            HomeRecyclerViewAdapter recyclerViewAdapter = new HomeRecyclerViewAdapter(new ArrayList<>());
            recyclerViewAdapter.setSelections(selections);
            recyclerViewAdapter.setNewData(data.getAlbumXMedias());
            recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                    if (refreshLayout != null && refreshLayout.getState() == RefreshState.Refreshing) {
                       return;
                    }
                    if (!AppContext.getInstance().isLoggedIn()) {
                        showLoginDialog();
                        return;
                    }
                    if (listener != null) {
                        // The listener receives the index inside the inner grid, not the outer row
                        // position.
                        listener.onItemSelected(position);
                    }
                    // The album is read from the inner adapter's current data, so a reused row
                    // opens the album now shown rather than one from an earlier bind.
                    AlbumXMedias albumXMedias = (AlbumXMedias) adapter.getData().get(position);
                    int selectPos = 0;
                    // Ids of 10000000 or more, and ids 13, 2135 and 2460, skip the lookup and
                    // start at index 0. For other ids, the first media whose id matches the stored
                    // albumMediaId becomes selectPos.
                    if (albumXMedias.getId() < 10000000 && albumXMedias.getId() != 13&&albumXMedias.getId()!=2135&&albumXMedias.getId()!=2460) {
                        List<MediaEntity> medias= MediaDbManager.getInstance().getMediasByAlbum(albumXMedias.getId());
                        TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(albumXMedias.getId());
                        if (tbAlbum != null && tbAlbum.getAlbumMediaId() != null && tbAlbum.getAlbumMediaId() !=0) {
                            for (int i1 = 0; i1 < medias.size(); i1++) {
                                if (medias.get(i1).getMediaId() == tbAlbum.getAlbumMediaId().intValue()) {
                                    selectPos=i1;
                                    break;
                                }
                            }
                        }
                    }

                    HomePopup homePopup = new HomePopup(mContext, albumXMedias,selectPos);
                    // The popup is anchored to the tapped card view, not to the whole row.
                    homePopup.show(view);
                }
            });
            holder.list.setAdapter(recyclerViewAdapter);
        } else {
            ((HomeRecyclerViewAdapter) holder.list.getAdapter()).setNewData(data.getAlbumXMedias());
            ((HomeRecyclerViewAdapter) holder.list.getAdapter()).setSelections(selections);
        }


    }

    /**
     * The listener may be null, in which case nothing is reported. It is only called after the
     * refresh and login checks pass.
     */
    public void setOnClickListener(RoundItemListener onClickListener) {
        this.listener = onClickListener;
    }

    public interface RoundItemListener {
        void onItemSelected(int position);
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        //设置对话框内容
        builder.setMessage(R.string.load_hint);

        //设置对话框是可取消的
        builder.setCancelable(true);

        //为对话框设置登录和返回按钮
        builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginNavigator.startLoginActivity(mContext);
                dialog.dismiss();

            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The final setCancelable(false) wins, so only the 登录 or 返回 buttons close the dialog.
        builder.setCancelable(false);

        //使用builder创建出对话框对象
        AlertDialog dialog = builder.create();

        //显示对话框
        dialog.show();


    }


    /**
     * 嵌套RecycleView的ViewHolder
     */
    class RoundViewHolder extends BaseViewHolder {

        TextView title;
        RecyclerView list;

        public RoundViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_home_round_title);
            list = (RecyclerView) view.findViewById(R.id.recycler_view_home_round);
        }
    }

}
