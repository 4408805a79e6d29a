/*
 * Decides how to play an item from a media list. When the list mixes video and music, it shows a
 * full-screen popup asking which kind to play; otherwise it plays the selected item at once. One
 * constructor takes an album's medias and the other a list of records; each builds the popup,
 * stores the selected index, then scans the item types. A type of 0 counts as video and any other
 * value as music. A button click picks a matching item, hands it to MediaPlayManager and dismisses
 * the popup, whose dismiss listener drops the window and every list.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.qh.tesla.R;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.DeviceUtil;
import ralrono.th.greeandao.MediaEntity;

import java.util.List;

public class HomePopup implements View.OnClickListener {

    private Context context;
    private PopupWindow popupWindow;

    private LinearLayout videoButton;
    private LinearLayout musicButton;
    private ImageView dismissButton;
    private View contentView;

    private List<MediaPub> pubs;
    private AlbumXMedias album;
    private List<Media> medias;
    private List<MediaEntity> records;
    /**
     * This is the index into medias or records of the item the caller chose. It is used as is, so
     * it must be in range for the album path.
     */
    private int selectedIndex = 0;
    /**
     * When false, show() does nothing; the init methods clear it once they have played directly.
     */
    private boolean shown = true;

    public HomePopup(Context context, AlbumXMedias album, int index) {
        this.context = context;
        this.medias = album.getMedias();
        this.album = album;
        initPopup();
        // It is set before initMedias, which may play the selected item at once.
        this.selectedIndex = index;
        initMedias();
    }

    /**
     * album stays null here, so playItem falls through to the records branch.
     */
    public HomePopup(Context context, List<MediaEntity> records, int index) {
        this.context = context;
        this.records = records;
        initPopup();
        this.selectedIndex = index;
        initRecords();
    }

    private void initPopup() {
        // Both views are created only when null, which they always are on the constructor's call.
        if (contentView == null) {
            // inflate layout
            this.contentView = LayoutInflater.from(context).inflate(R.layout.popup_home_all, null);
        }
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
        }
        popupWindow.setContentView(contentView);
        // The popup is sized to the whole screen with a fully transparent ColorDrawable, so only
        // the layout's own content is visible.
        popupWindow.setWidth(DeviceUtil.getScreenWidth(context));
        popupWindow.setHeight(DeviceUtil.getScreenHeight(context));
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
        // Disabling clipping lets the window extend past the screen edges.
        popupWindow.setClippingEnabled(false);
        bindViews();
    }

    private void initMedias() {
        shown = true;
        boolean bVideo = true;
        boolean bMusic = true;
        // Example: types [0, 1, 0] clear both flags and keep the popup; [0, 0] leaves bVideo true
        // and plays directly.
        for (int i = 0; i < medias.size(); i++) {
            if (medias.get(i).getType() == 0) {
                bMusic = false;
            } else {
                bVideo = false;
            }
        }
        // If every item is of one kind, which includes an empty list, no choice is needed. The
        // selected item plays if the list has any, and shown stays false so show() does nothing.
        if (bVideo || bMusic) {
            popupWindow.dismiss();
            if (!medias.isEmpty()) {
                playItem(selectedIndex);
            }
            shown = false;
            return;
        }
    }

    private void initRecords() {
        shown = true;

        boolean bVideo = true;
        boolean bMusic = true;

        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getType() == 0) {
                bMusic = false;
            } else {
                bVideo = false;
            }
        }

        if (bVideo || bMusic) {
            popupWindow.dismiss();
            // There is no empty check here: playItem's records branch requires size > index, so an
            // empty list plays nothing.
            playItem(selectedIndex);
            shown = false;
            return;
        }
    }

    /**
     * The source order is album, then pubs, then records, and the first non-null one is used. Only
     * the records branch checks the index against the list size.
     */
    private void playItem(int index) {
        if (album != null) {
            MediaPlayManager.getInstance(context).setMediaPub(toMediaPub(album, index));
            MediaPlayManager.getInstance(context).startPlayback();
        } else if (pubs != null) {
            MediaPlayManager.getInstance(context).setMediaPub(pubs.get(index));
            MediaPlayManager.getInstance(context).startPlayback();
        } else if (records != null && records.size() > index) {
            MediaPlayManager.getInstance(context).setMediaPub(toMediaPub(records.get(index)));
            MediaPlayManager.getInstance(context).startPlayback();
        }
    }

    private void bindViews() {
        videoButton = (LinearLayout) contentView.findViewById(R.id.iv_video);
        videoButton.setOnClickListener(this);
        musicButton = (LinearLayout) contentView.findViewById(R.id.iv_music);
        musicButton.setOnClickListener(this);
        dismissButton = (ImageView) contentView.findViewById(R.id.ll_dismiss);
        dismissButton.setOnClickListener(this);
        contentView.findViewById(R.id.ll_meiyong).setOnClickListener(this);

        // Dismissal nulls the window and all lists. After it, show() does nothing and a new
        // HomePopup is needed to choose again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                contentView = null;
                popupWindow = null;
                pubs = null;
                album = null;
                medias = null;
                records = null;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each button searches only the first non-empty list, in the order medias, pubs, records;
        // the other lists are not consulted.
        switch (view.getId()) {
            case R.id.iv_music:
                // Music takes the first item whose type is exactly 1. If none matches, nothing
                // plays and the popup stays open.
                if (medias != null && medias.size() > 0) {
                    for (int i = 0; i < medias.size(); i++) {
                        if (medias.get(i).getType() == 1) {
                            // playItem runs before dismiss because the dismiss listener nulls the
                            // album and lists it reads.
                            playItem(i);
                            popupWindow.dismiss();
                            return;
                        }
                    }
                } else if (pubs != null && pubs.size() > 0) {
                    for (int i = 0; i < pubs.size(); i++) {
                        if (pubs.get(i).getType() == 1) {
                            playItem(i);
                            popupWindow.dismiss();
                            return;
                        }
                    }
                } else if (records != null && records.size() > 0) {
                    for (int i = 0; i < records.size(); i++) {
                        if (records.get(i).getType() == 1) {
                            playItem(i);
                            popupWindow.dismiss();
                            return;
                        }
                    }
                }
                break;
            case R.id.iv_video:
                if (medias != null && medias.size() > 0) {

                    // Video keeps the selected item if it is type 0, else it takes the first
                    // type-0 item: selectedIndex 2 with types [1, 0, 1] plays index 1.
                    if (medias.get(selectedIndex).getType() == 0) {
                        playItem(selectedIndex);
                        popupWindow.dismiss();
                        return;
                    } else {
                        for (int i = 0; i < medias.size(); i++) {
                            if (medias.get(i).getType() == 0) {
                                playItem(i);
                                popupWindow.dismiss();
                                return;
                            }
                        }
                    }
                } else if (pubs != null && pubs.size() > 0) {
                    // The pubs branch ignores selectedIndex and takes the first type-0 item.
                    for (int i = 0; i < pubs.size(); i++) {
                        if (pubs.get(i).getType() == 0) {
                            playItem(i);
                            popupWindow.dismiss();
                            return;
                        }
                    }
                } else if (records != null && records.size() > 0) {
                    if (records.get(selectedIndex).getType() == 0) {
                        playItem(selectedIndex);
                        popupWindow.dismiss();
                        return;
                    } else {
                        for (int i = 0; i < records.size(); i++) {
                            if (records.get(i).getType() == 0) {
                                playItem(i);
                                popupWindow.dismiss();
                                return;
                            }
                        }
                    }
                }
                break;
            // Both close the popup without playing anything.
            case R.id.ll_dismiss:
            case R.id.ll_meiyong:
                popupWindow.dismiss();
                break;
        }
    }

    /**
     * Returns this so that construction and showing can be chained.
     */
    public HomePopup show(View anchor) {
        if (shown && popupWindow != null) {
            // The anchor supplies only the window to attach to; the popup itself fills the screen.
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, -1, -1);
        }
        return this;
    }

    /**
     * AlbumXMedias转MediaPub
     */
    private MediaPub toMediaPub(AlbumXMedias albumMedias, int index) {
        // index must be valid for the album's media list, which is read again here.
        Media media = albumMedias.getMedias().get(index);
        MediaPub mediaPub = new MediaPub();
        mediaPub.setId(media.getId());
        mediaPub.setName(media.getName());
        mediaPub.setDescription(media.getDescription());
        mediaPub.setDuration(media.getDuration());
        // Both the origin URL and the data path come from getDataPath().
        mediaPub.setOriginUrl(media.getDataPath());         //原始URL
        mediaPub.setAlbumId(albumMedias.getId());           //	专辑ID
        mediaPub.setMedPubId(media.getMedPubId());          //媒资ID
        mediaPub.setDataPath(media.getDataPath());          //视频URL、音频URL
        mediaPub.setType(media.getType());                  //	文件类型
        mediaPub.setPictureUrl(media.getPictureUrl());      //图片的URL
        // The year-month and version come from the album, and the other fields from the media.
        mediaPub.setYearMonth(albumMedias.getYearsMonth()); //年月时间
        mediaPub.setCopyright(media.getCopyright());
        mediaPub.setVideoType(media.getVideoType());
        mediaPub.setVersion(albumMedias.getVersion()); //	文件版本
        return mediaPub;
    }

    /**
     * MediaEntity转MediaPub
     */
    private MediaPub toMediaPub(MediaEntity record) {
        MediaPub model = new MediaPub();
        model.setId(record.getMediaId());
        model.setMedPubId(record.getMedPubId());
        // vid fills both the data path and, below, the origin URL.
        model.setDataPath(record.getVid());
        model.setCopyright(record.getCopyright());
        model.setName(record.getName());
        model.setDescription(record.getDescription());
        model.setDuration(record.getDuration());
        model.setAlbumId(record.getAlbumId());
        model.setType(record.getType());
        model.setPictureUrl(record.getPictureUrl());
        model.setTimeUpdated(record.getTimeUpdated());
        model.setOriginUrl(record.getVid());                    //原始URL
        model.setYearMonth(record.getAlbumYearMonth());         //年月时间
        model.setVersion(record.getAlbumVersion());            //	文件版本
        model.setVideoType(record.getVideoType());
        return model;
    }

}
