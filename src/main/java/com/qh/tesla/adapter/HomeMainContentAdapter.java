/*
 * Shows each HomeMainContentBean as a titled "round" row holding a non-scrolling two-column grid
 * of AlbumXMedias, with a new HomeRecyclerViewAdapter built on every bind. setNewData takes the
 * first album of the first round out of its list into headerMedia. bindRound then shows that album
 * as a wide header view, but only for adapter position 0. Grid clicks and header clicks follow the
 * same path: do nothing while the refresh layout is refreshing, show the expiry dialog for "到期试看"
 * rounds unless loginType is "E", ask for login if needed, then look up a resume index in
 * MediaDbManager and open a HomePopup anchored to the row.
 */
package com.qh.tesla.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HomeMainContentBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.ExpiryDialogHelper;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.RoundedCornersTransform;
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

public class HomeMainContentAdapter extends BaseQuickAdapter {
    List<AlbumXMedias> albums = new ArrayList<>();
    RoundedCornersTransform decoration = new RoundedCornersTransform(mContext, 3);
    /**
     * Set by setNewData and read only when binding row 0 and in that header's click handler. It
     * stays null until data with at least one round arrives.
     */
    AlbumXMedias headerMedia;
    private SmartRefreshLayout refreshLayout;
    private Activity activity;

    public HomeMainContentAdapter(@Nullable List<HomeMainContentBean> data, SmartRefreshLayout refreshLayout, Activity activity) {
        super(R.layout.item_home_round, data);
        this.refreshLayout = refreshLayout;
        this.activity = activity;
    }

    /**
     * data must be non-null, and its first bean must hold at least one album. The outer list is
     * copied, but the beans are shared, so remove(0) changes the caller's bean. Passing the same
     * beans again removes one more album each time.
     */
    @Override
    public void setNewData(@Nullable List data) {
        List<HomeMainContentBean> newData = new ArrayList<>();

        newData.addAll(data);
        if (newData.size() > 0) {
            // Example: the first round has albums [A, B, C]. A becomes headerMedia, and the grid
            // of row 0 shows only [B, C].
            headerMedia = (AlbumXMedias) newData.get(0).getAlbumXMedias().get(0);
            newData.get(0).getAlbumXMedias().remove(0);
        }
        super.setNewData(newData);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, Object item) {
        bindRound((MainContentViewHolder) helper, (HomeMainContentBean) item);

    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new MainContentViewHolder(view);
    }

    protected void bindRound(@NonNull MainContentViewHolder holder, HomeMainContentBean data) {
        // The row position is captured once at bind time and decides the header and the
        // selections. The grid click handler reads holder.getAdapterPosition() again when it runs.
        final int position = holder.getAdapterPosition();
        TextView title = holder.getView(R.id.tv_home_round_title);
        RecyclerView list = holder.getView(R.id.recycler_view_home_round);
        // Rounds named "到期试看" show the bare name. Other rounds need a yearMonth of at least six
        // characters in yyyyMM form; for example "202305" gives "name  2023年05月".
        if (data.getName().contains("到期试看")) {
            title.setText(data.getName());
        } else {

            title.setText(data.getName() + "  " + data.getYearMonth().substring(0, 4) + "年" + data.getYearMonth().substring(4, 6) + "月");
        }

        // Vertical scrolling is turned off in the inner grid so that the outer list does all the
        // scrolling, and the grid lays out every album at once.
        list.setLayoutManager(new GridLayoutManager(mContext, 2) {// 禁止接触滑动
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        List<Boolean> selections = new ArrayList<>();
        int dataSize = data.getAlbumXMedias().size();
        for (int i = 0; i < dataSize; i++) {
            if (position == 0) {
                selections.add(true);
            } else {
                selections.add(false);
            }
        }
        // A new inner adapter is made on each bind, so its click listener always holds this bind's
        // data and holder, even when the row view is recycled.
        HomeRecyclerViewAdapter recyclerViewAdapter = new HomeRecyclerViewAdapter(new ArrayList<>());
        recyclerViewAdapter.setAlbumName(data.getName());
        recyclerViewAdapter.setNewData(data.getAlbumXMedias());
        recyclerViewAdapter.setPosition(position);
        recyclerViewAdapter.showBadges();

        recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int i) {
                // Clicks are dropped while a refresh is running, because the bound data may be
                // about to change.
                if (refreshLayout != null && refreshLayout.getState() == RefreshState.Refreshing) {
                    return;
                }
                if (data.getName().contains("到期试看")) {
                    String loginType = AppContext.getInstance().loginType;
                    // Only the top row, and only for a user whose loginType is not "E", gets the
                    // expiry dialog. Lower expiry rows go on to the login check.
                    if ((!loginType.equals("E")) && holder.getAdapterPosition() == 0) {
                        ExpiryDialogHelper.showAlbumExpiredDialog((AlbumXMedias) adapter1.getData().get(i), activity);
                        return;
                    }
                }
                if (!AppContext.getInstance().isLoggedIn()) {
                    showLoginDialog();
                    return;
                }
                // i is the tapped index within the grid's albums, and it is used to index the same
                // list the inner adapter was given.
                AlbumXMedias albumXMedias = (AlbumXMedias) data.getAlbumXMedias().get(i);
                int selectPos = 0;

                // Albums with id 10000000 or more, and ids 13, 2135 and 2460, skip the database
                // lookup and open at index 0.
                if (albumXMedias.getId() < 10000000 && albumXMedias.getId() != 13&&albumXMedias.getId()!=2135&&albumXMedias.getId()!=2460) {
                    List<MediaEntity> medias= MediaDbManager.getInstance().getMediasByAlbum(albumXMedias.getId());
                    TbAlbum tbAlbum = MediaDbManager.getInstance().getAlbumById(albumXMedias.getId());
                    // The album's stored albumMediaId (non-null, non-zero) is searched for among
                    // its medias, and the first match gives selectPos. Example: media ids [5, 8,
                    // 12] with stored id 8 give selectPos 1. If nothing matches, selectPos stays
                    // 0.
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
                homePopup.show(holder.itemView);


            }
        });
        list.setAdapter(recyclerViewAdapter);
        // The header is added only to the first row, and only after setNewData has taken an album
        // out.
        if (position == 0 && headerMedia != null) {
//            把专辑中取出来的第一个数据，放到头部，和原来的列表区别出来
            Log.e(TAG, "convert: " + headerMedia);
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_home_new_image, null);
            TextView tv = v.findViewById(R.id.tv_home_title);
            tv.setText(headerMedia.getName());
            tv.setTextColor(Color.WHITE);
            // When albumPic is empty, the first media's picture is used instead, so the album must
            // then have at least one media.
            String picUrl = headerMedia.albumPic;
            if (TextUtils.isEmpty(picUrl)) {
                picUrl = ((Media) headerMedia.getMedias().get(0)).getPictureUrl();
            }
            RelativeLayout rlLock = v.findViewById(R.id.rl_home_item_lock);
            TextView mengban = v.findViewById(R.id.iv_home_item_mengban);
            v.findViewById(R.id.iv_media_new).setVisibility(View.VISIBLE);
            // For an expiry round, an "E" user sees the new and collection icons with no lock.
            // Every other user sees the lock and neither icon.
            if (data.getName().contains("到期试看")) {
                String loginType = AppContext.getInstance().loginType;
                if (loginType.equals("E")) {
                    mengban.setVisibility(View.GONE);
                    rlLock.setVisibility(View.GONE);
                    v.findViewById(R.id.iv_media_new).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.iv_media_heji).setVisibility(View.VISIBLE);
                } else {
                    rlLock.setVisibility(View.VISIBLE);
                    mengban.setVisibility(View.GONE);
                    v.findViewById(R.id.iv_media_new).setVisibility(View.GONE);
                    v.findViewById(R.id.iv_media_heji).setVisibility(View.GONE);
                }

            }

            SimpleDraweeView img = v.findViewById(R.id.iv_image_home);
            RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
            // The header spans the screen width less 20dp, at half that height. For example,
            // 1080px at density 3 gives 1020 x 510px.
            imgLayoutParams.width = DeviceUtil.getScreenWidth(mContext) - DeviceUtil.dipToPx(20.0F);
            imgLayoutParams.height = imgLayoutParams.width / 2;
            if (data.getName().contains("到期试看")) {
                String loginType = AppContext.getInstance().loginType;
                if (loginType.equals("E")) {
                    // setMargins takes pixels, so the locked header is inset by 10px on each side.
                    imgLayoutParams.setMargins(0, 0, 0, 0);
                } else {
                    imgLayoutParams.setMargins(10, 10, 10, 10);
                }


            }
            img.setLayoutParams(imgLayoutParams);

            img.setImageURI(Uri.parse(picUrl));

            // The header view is placed in front of the grid's items, so it takes the first
            // adapter position of the inner list.
            recyclerViewAdapter.addHeaderView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (refreshLayout != null && refreshLayout.getState() == RefreshState.Refreshing) {
                        return;
                    }

                    // Unlike grid items, this check does not test the row position, because the
                    // header only ever exists on row 0.
                    if (data.getName().contains("到期试看")) {
                        String loginType = AppContext.getInstance().loginType;
                        if (!loginType.equals("E")) {
                            ExpiryDialogHelper.showAlbumExpiredDialog(headerMedia, activity);
                            return;
                        }

                    }
                    if (!AppContext.getInstance().isLoggedIn()) {
                        showLoginDialog();
                        return;
                    }
                    AlbumXMedias albumXMedias = headerMedia;
                    int selectPos = 0;
                    if (albumXMedias.getId() < 10000000 && albumXMedias.getId() != 13 &&albumXMedias.getId()!=2135&&albumXMedias.getId()!=2460) {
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
                    HomePopup homePopup = new HomePopup(mContext, headerMedia,selectPos);
                    homePopup.show(holder.itemView);


                }
            });

        }

    }

    /**
     * 添加RecyclerView条目点击事件
     *
     * @param listener 点击事件
     */
    @Override
    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        super.setOnItemClickListener(listener);
        this.itemClickListener = listener;
    }

    OnItemClickListener itemClickListener;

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
                // The login screen is opened first, and then the dialog is dismissed.
                LoginNavigator.startLoginActivity(mContext);
                dialog.dismiss();

            }
        }).setNegativeButton("返回", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This overrides the earlier setCancelable(true). Back presses and outside taps do not
        // close the dialog; only the 登录 or 返回 buttons dismiss it.
        builder.setCancelable(false);

        //使用builder创建出对话框对象
        AlertDialog dialog = builder.create();

        //显示对话框
        dialog.show();


    }


    /**
     * 嵌套RecycleView的ViewHolder
     */
    class MainContentViewHolder extends BaseViewHolder {

        TextView title;
        RecyclerView list;

        public MainContentViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tv_home_round_title);
            list = (RecyclerView) view.findViewById(R.id.recycler_view_home_round);
        }
    }

}
