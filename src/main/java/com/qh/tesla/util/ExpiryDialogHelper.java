/*
 * Builds the non-cancelable alert shown when access has lapsed, either for an album (AlbumXMedias)
 * or for a home series (HomeSelectedBean). Both paths drop media of type 1, count the remaining
 * type-0 items whose positions appear in AppContext.allowedTypes, and send a TrialStatisticsUtil
 * record. They offer a watch button only when that count is positive. Watching sets
 * AppContext.loginPending, hands a MediaPub built by a toMediaPub overload to MediaPlayManager and
 * starts playback. The unlock button shows a MathLockPopup, and a correct answer opens
 * SinglePointActivity with a sign-in page.
 */
package com.qh.tesla.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HomeSelectedBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.db.MediaDbManager;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.ui.SinglePointActivity;
import com.qh.tesla.widget.MathLockPopup;

import java.util.Iterator;
import java.util.List;

import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.TbAlbum;

/**
 * Shows the dialog offered when the subscription has expired.
 */
public class ExpiryDialogHelper {

    /**
     * Shows the expiry dialog for an album.
     *
     * @param result   The album data
     * @param activity The calling activity context
     */
    public static void showAlbumExpiredDialog(AlbumXMedias result, final Activity activity) {
        // Removes type-1 entries through the iterator. The positions checked below refer to the
        // list after this removal.
        List<Media> freeMedias = result.getMedias();
        Iterator<Media> iterator = freeMedias.iterator();
        while (iterator.hasNext()) {
            Media next = iterator.next();
            if (next.getType() == 1)
                iterator.remove();
        }

        int allowPlayCount = 0;
        // Counts positions listed in allowedTypes that hold a type-0 item. For example, remaining
        // types [0, 0, 2] with allowedTypes [1, 2] give a count of 1: position 1 is type 0 and
        // position 2 is not.
        for (int index = 0; index < freeMedias.size(); index ++) {
            Media media = freeMedias.get(index);
            if (AppContext.getInstance().allowedTypes.contains(index)) {
                if (media.getType() == 0) {
                    allowPlayCount ++;
                }
            }
        }

        // The record is sent every time the dialog is built, before the user picks anything.
        // Albums report code "2".
        TrialStatisticsUtil.sendRecordDetail(result.getId() + "", result.getName(),
                AppContext.getInstance().userAvatarUrl, AppContext.getInstance().userPhone, "2");
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("提示");
        // The dialog is not cancelable, so it closes only through one of its buttons.
        dialog.setCancelable(false);
        dialog.setMessage("家长：您已到期，可以试看部分下期视频。");
        // With no playable item, the negative button only closes the dialog and starts no
        // playback.
        if (allowPlayCount > 0) {
            dialog.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrialStatisticsUtil.sendUpdate("2", AppContext.getInstance().userPhone,
                            AppContext.getInstance().userAvatarUrl);

                    // Playback starts at the first listed allowed position, or at position 0 when
                    // the list is empty.
                    int firstPlayIndex = 0;
                    if (AppContext.getInstance().allowedTypes.size() > 0) {
                        firstPlayIndex = AppContext.getInstance().allowedTypes.get(0);
                    }

                    // The flag is already set when setMediaPub and startPlayback run.
                    AppContext.getInstance().loginPending = true;
                    // toMediaPub reads result.getMedias() at this position, so the position must
                    // be valid in that list. The album name is passed as the version.
                    MediaPlayManager.getInstance(activity).setMediaPub(toMediaPub(result, firstPlayIndex, result.getName()));
                    MediaPlayManager.getInstance(activity).startPlayback();
                }
            });
        } else {
            dialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Shows a MathLockPopup over the activity's decor view. Only onCorrect acts; dismissing
        // the popup does nothing.
        dialog.setPositiveButton("前往解锁", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrialStatisticsUtil.sendReport("2");
                new MathLockPopup(activity.getWindow().getDecorView(), activity)
                        .setListener(new MathLockPopup.MathLockListener() {
                            @Override
                            public void onCorrect() {
                                // Opens SinglePointActivity with the sign-in URL and title from
                                // string resources, then sends status "3".
                                Intent intent = new Intent(activity, SinglePointActivity.class);
                                intent.putExtra("url", activity.getString(R.string.web_signIn_xd));
                                intent.putExtra("title", activity.getString(R.string.web_signIn_xd_text));
                                activity.startActivity(intent);
                                TrialStatisticsUtil.sendStatus("3");
                            }

                            @Override
                            public void onDismiss() {
                            }
                        }).show();
            }
        });
        dialog.create().show();
    }

    /**
     * Shows the expiry dialog for a home series.
     *
     * @param result   The home series data
     * @param activity The calling activity context
     */
    public static void showHomeExpiredDialog(HomeSelectedBean result, final Activity activity) {
        // Applies the same filtering and counting as the album dialog to the series' MediaPub
        // list. Its statistics code is "1".
        List<MediaPub> freeMedias = result.getMedias();
        Iterator<MediaPub> iterator = freeMedias.iterator();
        while (iterator.hasNext()) {
            MediaPub next = iterator.next();
            if (next.getType() == 1)
                iterator.remove();
        }

        int allowPlayCount = 0;
        for (int index = 0; index < freeMedias.size(); index ++) {
            MediaPub media = freeMedias.get(index);
            if (AppContext.getInstance().allowedTypes.contains(index)) {
                if (media.getType() == 0) {
                    allowPlayCount ++;
                }
            }
        }

        TrialStatisticsUtil.sendRecordDetail(result.getId() + "", result.getName(),
                AppContext.getInstance().userAvatarUrl, AppContext.getInstance().userPhone, "1");
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("提示");
        dialog.setCancelable(false);
        dialog.setMessage("家长：您已到期，可以试看部分下期视频。");
        if (allowPlayCount > 0) {
            dialog.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TrialStatisticsUtil.sendUpdate("1",
                            AppContext.getInstance().userPhone, AppContext.getInstance().userAvatarUrl);

                    int firstPlayIndex = 0;
                    if (AppContext.getInstance().allowedTypes.size() > 0) {
                        AppContext.getInstance().allowedTypes.get(0);
                    }

                    AppContext.getInstance().loginPending = true;

                    // Playback here uses the album's stored media rows from MediaDbManager, not
                    // the filtered list counted above.
                    List<MediaEntity> mediasByAlbum = MediaDbManager.getInstance().getMediasByAlbum(result.id);
                    // For ids of 10000000 or more, and for ids 13, 2135 and 2460, the stored album
                    // is not consulted and playback starts at position 0.
                    if (result.id >= 10000000 || result.id == 13 || result.id == 2135 || result.id == 2460) {
                        //nothing
                    } else {
                        TbAlbum albumById = MediaDbManager.getInstance().getAlbumById(result.id);
                        // Only a stored album with a non-null, non-zero album media id is
                        // searched. The first row whose media id equals it becomes the start
                        // position; otherwise position 0 is kept.
                        if (albumById != null && albumById.getAlbumMediaId() != null && albumById.getAlbumMediaId().intValue() != 0) {
                            for (int loop = 0; loop < mediasByAlbum.size(); loop++) {
                                MediaEntity entity = mediasByAlbum.get(loop);
                                if (entity.getMediaId() != albumById.getAlbumMediaId().intValue())
                                    continue;
                                firstPlayIndex = loop;
                                break;
                            }
                        }
                    }

                    // The stored list must have a row at firstPlayIndex. With an empty list, even
                    // position 0 makes get throw IndexOutOfBoundsException.
                    MediaPlayManager.getInstance(activity).setMediaPub(toMediaPub(mediasByAlbum, firstPlayIndex));
                    MediaPlayManager.getInstance(activity).startPlayback();
                }
            });
        } else {
            dialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        // Same unlock flow as the album dialog, reporting code "1".
        dialog.setPositiveButton("前往解锁", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrialStatisticsUtil.sendReport("1");
                new MathLockPopup(activity.getWindow().getDecorView(), activity)
                        .setListener(new MathLockPopup.MathLockListener() {
                            @Override
                            public void onCorrect() {
                                Intent intent = new Intent(activity, SinglePointActivity.class);
                                intent.putExtra("url", activity.getString(R.string.web_signIn_xd));
                                intent.putExtra("title", activity.getString(R.string.web_signIn_xd_text));
                                activity.startActivity(intent);
                                TrialStatisticsUtil.sendStatus("3");
                            }

                            @Override
                            public void onDismiss() {
                            }
                        }).show();
            }
        });
        dialog.create().show();
    }

    /**
     * Copies one Media of the album into a new MediaPub. The album id and year-month come from the
     * album, and version is set to the given string. The media's data path fills both originUrl
     * and dataPath.
     */
    private static MediaPub toMediaPub(AlbumXMedias result, int index, String version) {
        Media media = result.getMedias().get(index);
        MediaPub mp = new MediaPub();

        mp.setId(media.getId());
        mp.setName(media.getName());
        mp.setDescription(media.getDescription());
        mp.setDuration(media.getDuration());
        mp.setOriginUrl(media.getDataPath());
        mp.setAlbumId(result.getId());
        mp.setMedPubId(media.getMedPubId());
        mp.setDataPath(media.getDataPath());
        mp.setType(media.getType());
        mp.setPictureUrl(media.getPictureUrl());
        mp.setYearMonth(result.getYearsMonth());
        mp.setCopyright(media.getCopyright());
        mp.setVideoType(media.getVideoType());
        mp.setVersion(version);

        return mp;
    }

    /**
     * Unlike the album overload, originUrl comes from getOriginUrl and dataPath from getVid. Album
     * id, year-month and version come from the entity itself. getId().intValue() throws if the
     * entity id is null.
     */
    private static MediaPub toMediaPub(List<MediaEntity> medias, int index) {
        MediaEntity media = medias.get(index);
        MediaPub mp = new MediaPub();
        mp.setId(media.getId().intValue());
        mp.setName(media.getName());
        mp.setDescription(media.getDescription());
        mp.setDuration(media.getDuration());
        mp.setOriginUrl(media.getOriginUrl());
        mp.setAlbumId(media.getAlbumId());
        mp.setMedPubId(media.getMedPubId());
        mp.setDataPath(media.getVid());
        mp.setType(media.getType());
        mp.setPictureUrl(media.getPictureUrl());
        mp.setYearMonth(media.getAlbumYearMonth());
        mp.setCopyright(media.getCopyright());
        mp.setVideoType(media.getVideoType());
        mp.setVersion(media.getAlbumVersion());
        return mp;
    }
}
