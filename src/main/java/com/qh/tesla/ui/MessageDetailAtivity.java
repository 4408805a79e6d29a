/*
 * Shows the messages of one Conversation, passed in the launching intent, as a vertical list, with
 * a back button and a disk button that opens the player. onLoadMore looks up the views and wires
 * their listeners, and onRefresh reads the "message_publish" extra and puts a new adapter on the
 * RecyclerView found there. onLoadMore must therefore run before onRefresh and before any theme
 * change, or those calls touch null views. Theme and audio changes recolor the disk to match the
 * app's primary color.
 */
package com.qh.tesla.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.qh.tesla.R;
import com.qh.tesla.adapter.MessageDetailAdapter;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Conversation;
import com.qh.tesla.bean.Message;
import com.qh.tesla.player.PlayerManager;

import java.util.List;

public class MessageDetailAtivity extends BaseActivity {

    private RelativeLayout topLayout;
    private Button backButton;
    private RecyclerView mRecyclerView;
    private MessageDetailAdapter adapter;
    private Conversation messagePublish;
    private List<Message> messageList;
    private ImageView diskView;

    @Override
    protected void retryRequest(int CODE) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_detail;
    }


    @Override
    protected void onThemeChanged() {
        int theme = AppContext.getInstance().getPrimaryColor();
        // A primary color of 0 leaves the top bar with its layout background, but updateDiskStyle
        // still receives 0 and treats it as the default blue.
        if (0 != theme) {
            topLayout.setBackgroundResource(theme);
        }
        updateDiskStyle(theme);
    }

    // Shows the playback disk button in the theme's color while the player is running
    private void updateDiskStyle(int color) {
        // With no player at all, the disk keeps whatever visibility it last had or the layout gave
        // it.
        if (PlayerManager.getInstance(this).getPlayer() != null) {
            if (PlayerManager.getInstance(this).getPlayer().getPlayerState() == IAliyunVodPlayer.PlayerState.Started) {
                // The color arrives as a resource id, so it is matched against R.color ids; for
                // example 0 or R.color.colorPrimary both pick the blue drawable.
                if (color == R.color.colorPrimary || color == 0) {
                    diskView.setBackgroundResource(R.drawable.btn_service_blue);
                } else if (color == R.color.yellow) {
                    diskView.setBackgroundResource(R.drawable.btn_service_yellow);
                } else if (color == R.color.pink) {
                    diskView.setBackgroundResource(R.drawable.btn_service_pink);
                } else if (color == R.color.orange) {
                    diskView.setBackgroundResource(R.drawable.btn_service_orange);
                } else if (color == R.color.green) {
                    diskView.setBackgroundResource(R.drawable.btn_service_green);
                }
                // A color outside these five keeps the previous background but is still made
                // visible.
                diskView.setVisibility(View.VISIBLE);
            } else {
                diskView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onAudioChanged() {
        // Only the disk is restyled here; the top bar is recolored only in onThemeChanged.
        updateDiskStyle(AppContext.getInstance().getPrimaryColor());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_detail_back_btn:
                // RESULT_OK is set before finish so the caller's result callback sees success.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onLoadMore() {
        topLayout = (RelativeLayout) findViewById(R.id.message_detail_top);
        mRecyclerView = (RecyclerView) findViewById(R.id.message_detail_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        backButton = (Button) findViewById(R.id.message_detail_back_btn);
        backButton.setOnClickListener(this);
        diskView = (ImageView) findViewById(R.id.disk);
        diskView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlayerManager.getInstance(MessageDetailAtivity.this).showPlayer();
                    }
                }
        );
    }

    @Override
    public void onRefresh() {
        // Without the extra, messageList keeps its previous value, which is null on first refresh,
        // and that is handed to the adapter as is.
        messagePublish = (Conversation) getIntent().getSerializableExtra("message_publish");
        if (messagePublish != null) {
            messageList = messagePublish.getMessageList();
        }
        // Each refresh builds a fresh adapter rather than updating the old one.
        adapter = new MessageDetailAdapter(this, messageList);
        mRecyclerView.setAdapter(adapter);
    }

}
