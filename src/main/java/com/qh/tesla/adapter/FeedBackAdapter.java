/*
 * Fills the help and feedback list with title rows (type 1) that expand into detail rows (type 0),
 * plus one special title that opens an online support page instead. convert hands each row to
 * bindItem, which chooses by view type. Clicking a normal title collapses it or expands it through
 * the base adapter. Clicking the support title starts WebActivity instead. Both opening a title
 * and clicking the support title are reported through ApiRequests, using a shared handler that
 * only logs the reply.
 */
package com.qh.tesla.adapter;

import cz.msebera.android.httpclient.Header;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.FeedBackBean;
import com.qh.tesla.bean.FeedBackTitleBean;
import com.qh.tesla.ui.WebActivity;

import java.util.List;

/**
 * 帮助与反馈页面适配器类
 */
public class FeedBackAdapter extends BaseMultiItemQuickAdapter{

    public FeedBackAdapter(List data) {
        super(data);
        // The casts in bindItem rely on these numbers: type 1 rows must hold a FeedBackTitleBean
        // and type 0 rows a FeedBackBean.
        addItemType(1, R.layout.item_feedback_title);
        addItemType(0, R.layout.item_feedback_list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, Object o) {
        bindItem(baseViewHolder, (MultiItemEntity) o);
    }

    /**
     * 按条目类型绑定数据
     * @param viewHolder
     * @param item
     */
    protected void bindItem(@NonNull BaseViewHolder viewHolder, MultiItemEntity item) {
        switch (viewHolder.getItemViewType()) {
            case 0:
                //二级条目展示
                TextView tv = (TextView) viewHolder.getView(R.id.tv_detail);
                FeedBackBean itemContent = (FeedBackBean) item;
                // LinkMovementMethod makes links inside the detail text respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());//设置超链接可点击
                viewHolder.setText(R.id.tv_detail, itemContent.getTitle());
                break;
            case 1:
                //一级条目展示与点击事件添加
                final FeedBackTitleBean itemTile = (FeedBackTitleBean) item;
                viewHolder.setText(R.id.feedback_title, itemTile.getTitle());
                final ImageView img = (ImageView)viewHolder.getView(R.id.feedback_open);
                //旋转角度
                if(!"联系在线客服".equals(itemTile.getTitle())){
                    // The arrow turns 90 degrees while a title is expanded; the support title
                    // never expands, so its arrow stays at 0.
                    if (itemTile.isExpanded()) {
                        img.setRotation(90);
                    } else {
                        img.setRotation(0);
                    }
                } else {
                    img.setRotation(0);
                }

                //点击事件
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The support entry is recognised only by its exact title text, both here
                        // and when setting the arrow.
                        if("联系在线客服".equals(itemTile.getTitle())){
                            //向服务器返回客户点击类信息
                            ApiRequests.reportTelephoneFromOrder(responseCallback);

                            //打开在线客服系统窗口
                            Intent intent = new Intent(AppContext.getInstance(), WebActivity.class);
                            intent.putExtra("url", AppContext.getInstance().getResources().getString(R.string.online_survice_address));
                            intent.putExtra("type", 1);
                            intent.putExtra("title", AppContext.getInstance().getResources().getString(R.string.online_survice_title));
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.getInstance().startActivity(intent);
                        }else{
                            // The position is read at click time, since expanding or collapsing
                            // other titles shifts rows after binding.
                            int pos = viewHolder.getAdapterPosition();
                            // Only opening a title is reported to the server; collapsing it is
                            // not.
                            if (itemTile.isExpanded()) {
                                FeedBackAdapter.this.collapse(pos);
                            } else {
                                //向服务器返回客户点击信息
                                ApiRequests.reportOpenQuestion(itemTile.getTitle(), responseCallback);

                                FeedBackAdapter.this.expand(pos);
                            }

                        }

                    }
                });

                break;
        }
    }
    
    /**
     * One handler serves both reports, and the reply is only logged, so a failed report does not
     * change what the click does.
     */
    private TextHttpResponseHandler responseCallback = new TextHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable e) {
            Log.e(FeedBackAdapter.TAG, "onFailure: " + rawJsonData);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Log.e(FeedBackAdapter.TAG, "onSuccess: " + response);
        }
    };
}
