/*
 * Keeps the app's local SQLite store behind greenDAO DAOs, reached through one lazily created
 * singleton: media rows, albums, recommendations, the signed-in user, watch history, version data
 * and ads. Media, album and history rows carry a user id, and their queries filter on
 * AppContext.getUserSub(), so each signed-in user works on their own copies. Server data comes in
 * through syncAlbumPublish, saveAlbum and the save*Medias methods. Download state is set by
 * markMediaDownloaded and reset by clearDownload and deleteMedia, which also cancel queued
 * download tasks. The public instance methods are synchronized on the instance, so their calls to
 * one another re-enter the same lock instead of blocking.
 */
package com.qh.tesla.db;

import cz.msebera.android.httpclient.Header;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumPublish;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.HistoryVersion;
import com.qh.tesla.bean.HomeTabVIPBean;
import com.qh.tesla.bean.LoginUserBean;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.Recommend;
import com.qh.tesla.download.DownloadManager;
import com.qh.tesla.download.DownloadTask;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.PlanComparator;
import com.qh.tesla.util.StorageUtil;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import ralrono.th.greeandao.AdEntity;
import ralrono.th.greeandao.HistoryMedia;
import ralrono.th.greeandao.HistoryVersionEntity;
import ralrono.th.greeandao.MediaDaoMaster;
import ralrono.th.greeandao.MediaDaoSession;
import ralrono.th.greeandao.MediaEntity;
import ralrono.th.greeandao.RecommendEntity;
import ralrono.th.greeandao.RoundVersionEntity;
import ralrono.th.greeandao.TbAlbum;
import ralrono.th.greeandao.TbADDao;
import ralrono.th.greeandao.TbAlbumDao;
import ralrono.th.greeandao.TbMediaDao;
import ralrono.th.greeandao.TbMediaPubHistoryDao;
import ralrono.th.greeandao.TbNoticeDao;
import ralrono.th.greeandao.TbRecommendDao;
import ralrono.th.greeandao.TbRoundVersionDao;
import ralrono.th.greeandao.TbUser;
import ralrono.th.greeandao.TbUserDao;
import ralrono.th.greeandao.TbVersionDao;

/**
 * Holds one DAO per table. A field stays null when the constructor fails, and the null checks at
 * the start of most methods then open a session of their own and keep only the DAO that method
 * needs.
 */
@SuppressWarnings("all")
public class MediaDbManager {
	/**
	 * Volatile is what makes the double-checked locking in getInstance work: without it another
	 * thread could read a non-null reference before the constructor's field writes are visible.
	 */
	private static volatile MediaDbManager instance;
	private TbMediaDao mediaDao;
	private TbRecommendDao recommendDao;
	private TbUserDao userDao;
	/**
	 * Filled from the same getVersionDao() call as versionDao. saveHistoryVersion writes through
	 * this field and loadHistoryVersions reads through versionDao, so both must point at the same
	 * version table.
	 */
	private TbVersionDao historyVersionDao;
	private TbVersionDao versionDao;
	private TbNoticeDao noticeDao;
	private TbADDao adDao;
	private TbAlbumDao albumDao;
    private TbRoundVersionDao roundVersionDao;
    private TbMediaPubHistoryDao mediaPubHistoryDao;

	/**
	 * Reuses the application's shared session when AppContext already has one, and otherwise opens
	 * the database through MigrationOpenHelper. Any exception is logged and swallowed, so
	 * construction never fails; the affected DAO fields are simply left null for later lazy
	 * recovery.
	 */
	private MediaDbManager() {
		try {
			MediaDaoSession daoSession = AppContext.getInstance().getDaoSession();
			if (daoSession == null) {
				MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
						"tesla-db", null);
				SQLiteDatabase db = helper.getWritableDatabase();
				MediaDaoMaster daoMaster = new MediaDaoMaster(db);
				daoSession = daoMaster.newSession();
			}
			// Every DAO is taken from the one session chosen above, so the fields share that
			// session's identity scope as long as none of them is replaced later by a lazy reopen.
			this.mediaDao = daoSession.getMediaDao();
			this.recommendDao = daoSession.getRecommendDao();
			this.userDao = daoSession.getUserDao();
			this.versionDao = daoSession.getVersionDao();
			this.historyVersionDao = daoSession.getVersionDao();
			this.noticeDao = daoSession.getNoticeDao();
			this.adDao = daoSession.getAdDao();
			this.albumDao = daoSession.getAlbumDao();
            this.roundVersionDao = daoSession.getRoundVersionDao();
            this.mediaPubHistoryDao = daoSession.getMediaPubHistoryDao();
		} catch (Exception e) {
			LogUtil.logError("greendaomanagerlog", e.toString());
		}
	}

	/**
	 * 并发安全单例
	 *
	 * @return 单例对象
	 */
	public static MediaDbManager getInstance() {
		// The outer check skips locking once the instance exists. The inner check, made under the
		// class lock, stops two threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (MediaDbManager.class) {
				if (instance == null) {
					instance = new MediaDbManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the current user's rows whose Downloaded flag is 1. Any exception, including a
	 * failure to open the database, gives an empty list instead of propagating.
	 */
	public synchronized List<MediaEntity> getDownloadedMedias() {
		try {
			// Lazy recovery pattern repeated across the class: a new helper, master and session
			// are created and only the DAO needed here is stored, so later calls reuse it.
			if (mediaDao == null) {
				MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
						"tesla-db", null);
				SQLiteDatabase db = helper.getWritableDatabase();
				MediaDaoMaster daoMaster = new MediaDaoMaster(db);
				mediaDao = daoMaster.newSession().getMediaDao();
			}
			QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
			qb.where(qb.and(TbMediaDao.Properties.Downloaded.eq(1), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
			return qb.build().list();
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

    /**
     * Returns the first album row with this server album id for the current user, or null when
     * there is none. saveWatchHistory dereferences the result inside its try block, so a missing
     * album makes it log and skip the history entry.
     */
    public synchronized TbAlbum getAlbumById(int albumId) {
		if (this.albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			this.albumDao = daoMaster.newSession().getAlbumDao();
		}
		QueryBuilder<TbAlbum> qb = this.albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.Aid.eq(albumId), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		// Each qb.list() call runs the query again, so the size check and the fetch are two
		// separate reads.
		if (qb.list().size() > 0) {
			return qb.list().get(0);
		}
		return null;
	}

	/**
	 * 获取已下载的专辑列表
	 *
	 * @return 专辑列表
	 */
	public synchronized List<TbAlbum> getDownloadedAlbums() {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Downloaded.eq(1), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		List<MediaEntity> downloadedMedias = qb.build().list();
		List<Integer> albumIds = new ArrayList<>();
		// The contains check keeps each album id once, in first-seen order.
		for (MediaEntity media : downloadedMedias) {
			if (!albumIds.contains(media.getAlbumId())) {
				albumIds.add(media.getAlbumId());
			}
		}
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}
		QueryBuilder<TbAlbum> qb2 = albumDao.queryBuilder();
		qb2.where(qb2.and(TbAlbumDao.Properties.Aid.in(albumIds), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		return qb2.list();
	}

	/**
	 * 根据专辑ID获取对应的已下载的媒体列表
	 *
	 * @param albumId 专辑ID
	 * @return 媒体列表
	 */
	public synchronized List<MediaEntity> getDownloadedMediasByAlbum(int albumId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()),
				TbMediaDao.Properties.AlbumId.eq(albumId),
				TbMediaDao.Properties.Downloaded.eq(1)));
		return qb.build().list();

	}

	/**
	 * Returns every row of the album for the current user, whatever its download state.
	 * removeAlbumMedias, hasNewMedia, isAlbumEnded and both album cleanups build on this list.
	 */
	public synchronized List<MediaEntity> getMediasByAlbum(int albumId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()), TbMediaDao.Properties.AlbumId.eq(albumId)));
		return qb.build().list();

	}

	/**
	 * 获取某个专辑已下载的视频总大小
	 *
	 * @param albumId 专辑ID
	 * @return 总大小
	 */
	public synchronized long getDownloadedSize(int albumId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		long size = 0;

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		// where() ANDs all of its arguments, so the album condition passed as a second argument
		// narrows the result just as if it were inside qb.and.
		qb.where(qb.and(TbMediaDao.Properties.Downloaded.eq(1), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())),
				TbMediaDao.Properties.AlbumId.eq(albumId));
		List<MediaEntity> medias = qb.build().list();
		if (medias.size() > 0) {
			for (MediaEntity media : medias) {
				size += media.getSize();
			}
		}
		return size;
	}

	/**
	 * Counts with the same filter as getDownloadedSize by loading the matching rows and taking the
	 * list size.
	 */
	public synchronized int countDownloadedMedias(int albumId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Downloaded.eq(1), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())),
				TbMediaDao.Properties.AlbumId.eq(albumId));
		int count = qb.build().list().size();
		return count;
	}

	/**
	 * 标记某个媒体已下载
	 *
	 * @param downloadTask 下载任务
	 */
	public synchronized void markMediaDownloaded(DownloadTask downloadTask) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Vid.eq(downloadTask.getVid()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		List<MediaEntity> medias = qb.list();
		if (qb.list().size() != 0) {
			if (qb.list().size() == 1) {
				MediaEntity media = qb.list().get(0);
				media.setDownloaded(1);
				media.setDownloadPath(downloadTask.getFilePath());
				media.setSize(downloadTask.getSize());
				// setAlbumNew is synchronized on this same instance, and the lock is re-entrant,
				// so calling it here does not block.
				setAlbumNew(media.getAlbumId(), 1);
				mediaDao.update(media);
			} else {
				for (int i = 0; i < medias.size(); i++) {
					medias.get(i).setDownloaded(1);
					medias.get(i).setDownloadPath(downloadTask.getFilePath());
					medias.get(i).setSize(downloadTask.getSize());
					setAlbumNew(medias.get(i).getAlbumId(), 1);
					mediaDao.update(medias.get(i));
				}
			}
		}
	}

	/**
	 * 清除媒体已下载标记
	 *
	 * @param id 媒体对应的后台id
	 */
	public synchronized void clearDownload(int id) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(id), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		List<MediaEntity> mediaList = qb.list();

		if (mediaList.size() != 0) {
			String vid = mediaList.get(0).getVid();

			QueryBuilder<MediaEntity> qb1 = mediaDao.queryBuilder();
			// The Query returned by build() is discarded; qb1.list() below builds and runs its own
			// query from the same conditions.
			qb1.where(qb1.and(TbMediaDao.Properties.Vid.eq(vid), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
			List<MediaEntity> mList = qb1.list();
			for (int i = 0; i < mList.size(); i++) {
				mList.get(i).setSize(0L);
				mList.get(i).setDownloadPath("");
				mList.get(i).setDownloaded(0);
				mediaDao.update(mList.get(i));
			}
		}
	}

	/**
	 * True when at least one downloaded row of the current user has this medPubId. Any exception
	 * reads as not downloaded.
	 */
	public synchronized boolean isDownloaded(int medPubId) {

		try {
			if (mediaDao == null) {
				MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
						"tesla-db", null);
				SQLiteDatabase db = helper.getWritableDatabase();
				MediaDaoMaster daoMaster = new MediaDaoMaster(db);
				mediaDao = daoMaster.newSession().getMediaDao();
			}

			QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
			qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(medPubId), TbMediaDao.Properties.Downloaded.eq(1), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
			int size = qb.list().size();
			return size > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first row of the current user with this vid, or null when there is none. Other
	 * rows sharing the vid are ignored.
	 */
	public synchronized MediaEntity getMediaByVid(String vid) {

		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Vid.eq(vid), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
		if (qb.list().size() == 0) {
			return null;
		}
		return qb.list().get(0);
	}

	/**
	 * Counts the current user's rows that share this vid, which is how many album entries point at
	 * the same video.
	 */
	public synchronized int countMediaByVid(String vid) {

		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Vid.eq(vid), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
		return qb.list().size();
	}

	/**
	 * Returns the first row of the current user with this medPubId, or null when there is none.
	 */
	public synchronized MediaEntity getMediaByMedPubId(int medpubId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(medpubId), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
		if (qb.list().size() == 0) {
			return null;
		}
		return qb.list().get(0);
	}

	/**
	 * Adds one row per publication whose MediaId the current user does not have yet. The key is
	 * MediaId alone, so a media already stored under another album gets no second row here.
	 * Existing rows are otherwise left alone, so names and times are not refreshed.
	 */
	public synchronized void saveMediaPubs(List<MediaPub> mediaPubs, String yearmonth, String version) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		// index is the 1-based position in the input list and advances for existing rows too.
		// Example: [A stored, B new] gives B index 2, and A gets index 1 only if it had none.
		int index = 0;
		for (MediaPub mediaPub : mediaPubs) {

			QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
			qb.where(qb.and(TbMediaDao.Properties.MediaId.eq(mediaPub.getId()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
			if (qb.list().size() == 0) {
				index++;
				// New rows start with Downloaded 0, IsCollected 0, Playtime 0 and IsNew 1, and
				// record the album year-month and version passed in.
				MediaEntity media = new MediaEntity();
				media.setMediaId(mediaPub.getId());
				media.setName(mediaPub.getName());
				media.setType(mediaPub.getType());
				media.setPictureUrl(mediaPub.getPictureUrl());
				media.setVid(mediaPub.getDataPath());
				media.setTimeUpdated(mediaPub.getTimeUpdated());
				media.setDownloaded(0);
				media.setTimeUpdated(mediaPub.getTimeUpdated());
				media.setDescription(mediaPub.getDescription());
				media.setAlbumId(mediaPub.getAlbumId());
				media.setCopyright(mediaPub.getCopyright());
				media.setMedPubId(mediaPub.getMedPubId());
				media.setIsCollected(0);
				media.setPlaytime(0L);
				media.setAlbumYearMonth(yearmonth);
				media.setAlbumVersion(version);
				media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
				media.setIsNew(1);
				media.setDuration(mediaPub.getDuration());
				media.setIndex(index);
				media.setVideoType(mediaPub.getVideoType());
				mediaDao.insert(media);
			} else {
				MediaEntity mediaEntity = qb.list().get(0);
				index++;
				// When the found row's user id string differs from the current user's, a separate
				// copy is inserted for the current user and the found row is kept.
				if (!mediaEntity.getUserId().equals(String.valueOf(AppContext.getInstance().getUserSub()))) {
					MediaEntity media = new MediaEntity();
					media.setMediaId(mediaPub.getId());
					media.setName(mediaPub.getName());
					media.setType(mediaPub.getType());
					media.setPictureUrl(mediaPub.getPictureUrl());
					media.setVid(mediaPub.getDataPath());
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDownloaded(0);
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDescription(mediaPub.getDescription());
					media.setAlbumId(mediaPub.getAlbumId());
					media.setCopyright(mediaPub.getCopyright());
					media.setMedPubId(mediaPub.getMedPubId());
					media.setIsCollected(0);
					media.setPlaytime(0L);
					media.setAlbumYearMonth(yearmonth);
					media.setAlbumVersion(version);
					media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
					media.setIsNew(1);
					media.setDuration(mediaPub.getDuration());
					media.setIndex(index);
					media.setVideoType(mediaPub.getVideoType());
					mediaDao.insert(media);
				}
				// Rows stored without an index get this list position; rows that already have one
				// keep it.
				if (mediaEntity.getIndex() == null) {
					mediaEntity.setIndex(index);
					mediaDao.update(mediaEntity);
				}
			}
		}
	}

	/**
	 * Acts only when versionName contains 月龄 and the album's reversion is "1". For every stored
	 * album of that version and year-month whose timeUpdated differs from the incoming one, each
	 * media row is taken out: its queued downloads are cancelled, any downloaded file is deleted,
	 * its watch history is removed and the row is dropped. versionName must not be null, or
	 * contains throws.
	 */
	public synchronized void cleanStaleAlbums(AlbumXMedias albumXMedias, String versionName) {

		if (!versionName.contains("月龄")) {
			return;
		}
		if ("1".equals(albumXMedias.getReversion())) {
			List<TbAlbum> oldAlbums = findAlbumsByYearMonth(versionName, albumXMedias.getYearsMonth());
			if (oldAlbums.size() > 0) {
				for (TbAlbum oldAlbum : oldAlbums) {
					if (!albumXMedias.getTimeUpdated().equals(oldAlbum.getTimeUpdated())) {
						// The downloading queue is read once for the album. Tasks added after this
						// point are not seen by the loop below.
						ConcurrentLinkedQueue<DownloadTask> queue = DownloadManager.getInstance(AppContext.getContext()).getDownloadingQueue();
						List<MediaEntity> localMedias = getInstance().getMediasByAlbum(oldAlbum.getAid());
						// Started before the rows are deleted. The background thread reads
						// medPubIds from the entity objects in this list, which stay in memory
						// after their rows are gone.
						requestMediaDetails(localMedias);
						if (localMedias.size() > 0) {
							for (MediaEntity mediaPub : localMedias) {
								if (queue.size() > 0) {
									// If removeTask takes the task out of this queue, the queue's
									// weakly consistent iterator carries on without throwing.
									for (DownloadTask task : queue) {
										if (task.getVid().equals(mediaPub.getVid())) {
											DownloadManager.getInstance(AppContext.getContext()).removeTask(task);
										}
									}
								}
								// Must come before deleteMedia: deleteMedia resets the Downloaded
								// flag through clearDownload, after which this check would be
								// false and the file would stay on disk.
								if (getInstance().isDownloaded(mediaPub.getMedPubId())) {
									StorageUtil.deleteRecursively(new File(mediaPub.getDownloadPath()));
								}
								deleteWatchHistory(mediaPub.getMedPubId());
								deleteMedia(mediaPub);
							}
						}
					}
				// Runs for every album the lookup returned, after any media cleanup above.
				deleteAlbum(oldAlbum);
				}
			}

		}
	}

	/**
	 * Null on either side or differing sizes give false. Otherwise every element of the first list
	 * must be found in the second through List.contains, so matching follows AlbumXMedias
	 * equality. Example: sizes 2 and 3 return false without comparing elements.
	 */
	private boolean isSameMediaList(List<AlbumXMedias> oldAlbum, List<AlbumXMedias> newAlbum) {
		if (oldAlbum == null || newAlbum == null) {
			return false;
		}
		if (oldAlbum.size() != newAlbum.size()) {
			return false;
		}
		for (AlbumXMedias oldXMedia : oldAlbum) {
			if (!newAlbum.contains(oldXMedia)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * versionName here is JSON text whose "albumXMedias" array lists the incoming albums. If that
	 * key is absent, toString on null throws and the exception reaches the caller.
	 */
	private void cleanOutdatedAlbums(AlbumPublish albumPublish, String versionName) {
		String cbsNumber = albumPublish.getCbsNumber();
		Map map = JsonUtil.parseMap(versionName);
		List<AlbumXMedias> newAlbum = JsonUtil.parseArray(map.get("albumXMedias").toString(), AlbumXMedias.class);
		// A gate that must pass for every incoming album before anything is deleted. It returns
		// early when cbsNumber lacks 月龄, when any album's reversion is not "1", when no stored
		// album matches an album's year-month, or when isSameMediaList finds the incoming list
		// matching one built from stored albums. An empty incoming list passes the gate, and the
		// second loop then has nothing to do.
		for (AlbumXMedias albumXMedias : newAlbum) {
			if (cbsNumber.contains("月龄")) {
				if ("1".equals(albumXMedias.getReversion())) {
					List<TbAlbum> oldAlbums = findAlbumsByYearMonth(cbsNumber, albumXMedias.getYearsMonth());
					if (oldAlbums.size() == 0) {
						return;
					}
					// Stored albums are reduced to id and timeUpdated, the only fields set on
					// these objects for the comparison.
					List<AlbumXMedias> oldAlbum = new ArrayList<>();
					for (int i = 0; i < oldAlbums.size(); i++) {
						AlbumXMedias oldXMedias = new AlbumXMedias();
						oldXMedias.setId(oldAlbums.get(i).getAid());
						oldXMedias.setTimeUpdated(oldAlbums.get(i).getTimeUpdated());
						oldAlbum.add(oldXMedias);
					}
					if (isSameMediaList(newAlbum, oldAlbum)){
						return;
					}
				} else {
					return;
				}
			} else {
				return;
			}
		}

		// Same cleanup as cleanStaleAlbums, applied to the stored albums of every incoming
		// year-month. The isDownloaded check again has to run before deleteMedia clears the flag.
		for (AlbumXMedias albumXMedias : newAlbum) {
			List<TbAlbum> oldAlbums = findAlbumsByYearMonth(cbsNumber, albumXMedias.getYearsMonth());
			for (TbAlbum oldAlbum : oldAlbums) {
				if (!albumXMedias.getTimeUpdated().equals(oldAlbum.getTimeUpdated())) {
					ConcurrentLinkedQueue<DownloadTask> queue = DownloadManager.getInstance(AppContext.getContext()).getDownloadingQueue();
					List<MediaEntity> localMedias = getInstance().getMediasByAlbum(oldAlbum.getAid());
					requestMediaDetails(localMedias);
					if (localMedias.size() > 0) {
						for (MediaEntity mediaPub : localMedias) {
							if (queue.size() > 0) {
								for (DownloadTask task : queue) {
									if (task.getVid().equals(mediaPub.getVid())) {
										DownloadManager.getInstance(AppContext.getContext()).removeTask(task);
									}
								}
							}
							if (getInstance().isDownloaded(mediaPub.getMedPubId())) {
								StorageUtil.deleteRecursively(new File(mediaPub.getDownloadPath()));
							}
							deleteWatchHistory(mediaPub.getMedPubId());
							deleteMedia(mediaPub);
						}
					}
				}
				// Runs for every album the lookup returned, whether or not its media were cleaned
				// up above.
				deleteAlbum(oldAlbum);
			}
		}

	}

	/**
	 * Same as saveMediaPubs, except that the lookup key also includes AlbumId. A media appearing
	 * in several albums therefore gets one row per album, and each row records versionname as its
	 * album version.
	 */
	public synchronized void saveMediaPubsByAlbum(List<MediaPub> mediaPubs, String yearmonth, String versionname) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		int index = 0;
		for (MediaPub mediaPub : mediaPubs) {

			// Matching is on MediaId, AlbumId and the current user together; a media known only
			// under another album counts as missing and is inserted.
			QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
			qb.where(qb.and(TbMediaDao.Properties.MediaId.eq(mediaPub.getId()),
					TbMediaDao.Properties.AlbumId.eq(mediaPub.getAlbumId()),
					TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
			if (qb.list().size() == 0) {
				MediaEntity media = new MediaEntity();
				index++;
				media.setMediaId(mediaPub.getId());
				media.setName(mediaPub.getName());
				media.setType(mediaPub.getType());
				media.setPictureUrl(mediaPub.getPictureUrl());
				media.setVid(mediaPub.getDataPath());
				media.setTimeUpdated(mediaPub.getTimeUpdated());
				media.setDownloaded(0);
				media.setTimeUpdated(mediaPub.getTimeUpdated());
				media.setDescription(mediaPub.getDescription());
				media.setAlbumId(mediaPub.getAlbumId());
				media.setCopyright(mediaPub.getCopyright());
				media.setMedPubId(mediaPub.getMedPubId());
				media.setIsCollected(0);
				media.setPlaytime(0L);
				media.setAlbumYearMonth(yearmonth);
				media.setAlbumVersion(versionname);
				media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
				media.setIsNew(1);
				media.setDuration(mediaPub.getDuration());
				media.setIndex(index);
				media.setVideoType(mediaPub.getVideoType());
				mediaDao.insert(media);
			} else {
				MediaEntity mediaEntity = qb.list().get(0);
				// index advances for existing rows as well, so it stays equal to the publication's
				// 1-based position in the list.
				index++;
				if (!mediaEntity.getUserId().equals(String.valueOf(AppContext.getInstance().getUserSub()))) {
					MediaEntity media = new MediaEntity();
					media.setMediaId(mediaPub.getId());
					media.setName(mediaPub.getName());
					media.setType(mediaPub.getType());
					media.setPictureUrl(mediaPub.getPictureUrl());
					media.setVid(mediaPub.getDataPath());
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDownloaded(0);
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDescription(mediaPub.getDescription());
					media.setAlbumId(mediaPub.getAlbumId());
					media.setCopyright(mediaPub.getCopyright());
					media.setMedPubId(mediaPub.getMedPubId());
					media.setIsCollected(0);
					media.setPlaytime(0L);
					media.setAlbumYearMonth(yearmonth);
					media.setAlbumVersion(versionname);
					media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
					media.setIsNew(1);
					media.setDuration(mediaPub.getDuration());
					media.setIndex(index);
					media.setVideoType(mediaPub.getVideoType());
					mediaDao.insert(media);
				}
				if (mediaEntity.getIndex() == null) {
					mediaEntity.setIndex(index);
					mediaDao.update(mediaEntity);
				}
			}
		}
	}

	/**
	 * A null tab is ignored. The tab's versionMark is stored as the album's cbsNumber, so
	 * getAlbumsByVersion and findAlbumsByYearMonth find VIP albums under that value.
	 */
	public synchronized void saveVipAlbum(HomeTabVIPBean tab) {
		if (tab != null) {
			AlbumXMedias xMedias = convertVipBean(tab);
			MediaDbManager.getInstance().saveAlbum(xMedias, tab.getVersionMark());
		}
	}

	/**
	 * Copies only the fields saveAlbum reads plus the version. The reversion is not set, so the
	 * cleanup paths that test for "1" are not involved with these objects.
	 */
	private AlbumXMedias convertVipBean(HomeTabVIPBean tab) {
		AlbumXMedias xMedias = new AlbumXMedias();
		xMedias.setId(tab.getId());
		xMedias.setCopyright(tab.getCopyright());
		xMedias.setGift(tab.getGift());
		xMedias.setName(tab.getName());
		xMedias.setYearsMonth(tab.getYearsMonth());
		xMedias.setTimeUpdated(tab.getTimeUpdated());
		xMedias.setVersion(tab.getVersionMark());

		return xMedias;
	}

	/**
	 * Does nothing unless both arguments are present. Cleanup runs first, so albums it deletes no
	 * longer exist when saveAlbum runs and are inserted afresh with IsNew 0 rather than updated.
	 * The JSON is then parsed a second time and every listed album is saved under albumPublish's
	 * cbsNumber.
	 */
	public synchronized void syncAlbumPublish(AlbumPublish albumPublish, String versionName) {
		if (albumPublish != null && !TextUtils.isEmpty(versionName)) {
			cleanOutdatedAlbums(albumPublish, versionName);

			Map map = JsonUtil.parseMap(versionName);
			List<AlbumXMedias> albums = JsonUtil.parseArray(map.get("albumXMedias").toString(), AlbumXMedias.class);
			for (AlbumXMedias xMedias : albums) {
				getInstance().saveAlbum(xMedias, albumPublish.getCbsNumber());
			}
		}
	}

    /**
     * Stores the publication's id on the current user's album row with the publication's album id.
     * Only the first matching row is changed, and no row means no change.
     */
    public synchronized void updateAlbumMediaId(MediaPub mediaPub) {
        if (albumDao == null) {
            MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
                    "tesla-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            MediaDaoMaster daoMaster = new MediaDaoMaster(db);
            albumDao = daoMaster.newSession().getAlbumDao();
        }
        QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
        qb.where(qb.and(TbAlbumDao.Properties.Aid.eq(mediaPub.getAlbumId()), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
        if (qb.list().size() > 0) {
            TbAlbum album = qb.list().get(0);
            album.setAlbumMediaId(mediaPub.getId());
            albumDao.update(album);
        }
    }

    /**
     * A missing album is inserted with IsNew 0. A stored album whose timeUpdated differs from the
     * incoming one loses all of its media rows first and is then overwritten under the same
     * primary key. An unchanged timeUpdated leaves everything as it is.
     */
    private void saveAlbum(AlbumXMedias albumXMedias, String cbsNumber) {
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}

		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.Aid.eq(albumXMedias.getId()), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));

		if (qb.list().size() == 0) {
			TbAlbum album = new TbAlbum();
			album.setAid(albumXMedias.getId());
			album.setCbsNumber(cbsNumber);
			album.setCopyright(albumXMedias.getCopyright());
			album.setGift(albumXMedias.getGift());
			album.setName(albumXMedias.getName());
			album.setTimeUpdated(albumXMedias.getTimeUpdated());
			album.setYearsMonth(albumXMedias.getYearsMonth());
			album.setIsNew(0);
			album.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
			albumDao.insert(album);
		} else {
			// Only the primary key and IsNew are carried over from the stored row; every other
			// value set on the replacement comes from the incoming album.
			TbAlbum oldAlbum = qb.list().get(0);
			if (!oldAlbum.getTimeUpdated().equals(albumXMedias.getTimeUpdated())) {
				removeAlbumMedias(albumXMedias.getId());

				TbAlbum album = new TbAlbum();
				album.setId(oldAlbum.getId());
				album.setAid(albumXMedias.getId());
				album.setCbsNumber(cbsNumber);
				album.setCopyright(albumXMedias.getCopyright());
				album.setGift(albumXMedias.getGift());
				album.setName(albumXMedias.getName());
				album.setTimeUpdated(albumXMedias.getTimeUpdated());
				album.setYearsMonth(albumXMedias.getYearsMonth());
				album.setIsNew(oldAlbum.getIsNew());
				album.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
				albumDao.update(album);
			}
		}
	}

	/**
	 * Deletes every row of the album for the current user through deleteMedia, which also cancels
	 * queued downloads and clears download marks on rows sharing the vid. Downloaded files on disk
	 * are not removed here.
	 */
	private void removeAlbumMedias(int aid) {
		List<MediaEntity> medias = getInstance().getMediasByAlbum(aid);
		for (MediaEntity entity : medias) {
			deleteMedia(entity);
		}
	}


	/**
	 * Both callbacks are empty, so responses to the background re-requests are dropped.
	 */
	private TextHttpResponseHandler logCallback = new TextHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String response) {

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

		}
	};

	// Re-requests collected medias in the background, one every 200 ms
	private void requestMediaDetails(final List<MediaEntity> medias) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The collected medPubIds are read once, when the thread starts. Only collected
				// media are re-requested, but the 200 ms pause follows every media: a list of 10
				// takes about 2 seconds even when none is collected.
				List<Integer> favourites = AppContext.getInstance().getCollectedMedPubIds();
				for (MediaEntity media : medias) {
					if (favourites.contains(media.getMedPubId())) {
						ApiRequests.getCollectionMedia(media.getMedPubId(), logCallback);
					}
					try {
						Thread.currentThread().sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Deletes just the album row by its key. Its media rows and files are handled by the callers
	 * before this runs.
	 */
	private synchronized void deleteAlbum(TbAlbum album) {
		if (this.albumDao == null) {
			MediaDaoMaster.DevOpenHelper helper = new MediaDaoMaster.DevOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			this.albumDao = daoMaster.newSession().getAlbumDao();
		}
		albumDao.delete(album);
	}

	/**
	 * Keyed by MedPubId and the current user, unlike the MediaId key of saveMediaPubs. A missing
	 * row is inserted. A row whose user id differs gets a separate copy for the current user. A
	 * row whose timeUpdated changed is replaced under the same primary key with fresh values.
	 */
	public synchronized void saveMedias(List<Media> medias, String version, String yearmonth) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		int index = 0;
		// An exception on one media is logged and skips only that media. Rows written before it
		// remain, because the inserts and updates are not wrapped in a transaction.
		try {
			for (Media media : medias) {
				// Incremented before the per-media try, so the index keeps matching list position
				// when one media fails. Example: with [m1, m2, m3] and an exception on m2, m1 gets
				// index 1 and m3 gets index 3.
				index++;
				try {
					QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
					qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(media.getMedPubId()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
					if (qb.list().size() == 0) {
						MediaEntity mediaEntity = new MediaEntity();
						mediaEntity.setMediaId(media.getId());
						mediaEntity.setName(media.getName());
						mediaEntity.setType(media.getType());
						mediaEntity.setPictureUrl(media.getPictureUrl());
						mediaEntity.setVid(media.getDataPath());
						mediaEntity.setTimeUpdated(media.getTimeUpdated());
						mediaEntity.setDownloaded(0);
						mediaEntity.setTimeUpdated(media.getTimeUpdated());
						mediaEntity.setDescription(media.getDescription());
						mediaEntity.setAlbumId(media.getAlbumId());
						mediaEntity.setCopyright(media.getCopyright());
						mediaEntity.setMedPubId(media.getMedPubId());
						mediaEntity.setIsCollected(0);
						mediaEntity.setPlaytime(0L);
						mediaEntity.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
						mediaEntity.setAlbumYearMonth(yearmonth);
						mediaEntity.setAlbumVersion(version);
						mediaEntity.setIsNew(1);
						mediaEntity.setDuration(media.getDuration());
						mediaEntity.setIndex(index);
						mediaEntity.setVideoType(media.getVideoType());
						mediaDao.insert(mediaEntity);
					} else {
						MediaEntity mediaEntity = qb.list().get(0);

						if (!mediaEntity.getUserId().equals(String.valueOf(AppContext.getInstance().getUserSub()))) {
							MediaEntity mediaEntity1 = new MediaEntity();
							mediaEntity1.setMediaId(media.getId());
							mediaEntity1.setName(media.getName());
							mediaEntity1.setType(media.getType());
							mediaEntity1.setPictureUrl(media.getPictureUrl());
							mediaEntity1.setVid(media.getDataPath());
							mediaEntity1.setTimeUpdated(media.getTimeUpdated());
							mediaEntity1.setDownloaded(0);
							mediaEntity1.setTimeUpdated(media.getTimeUpdated());
							mediaEntity1.setDescription(media.getDescription());
							mediaEntity1.setAlbumId(media.getAlbumId());
							mediaEntity1.setCopyright(media.getCopyright());
							mediaEntity1.setMedPubId(media.getMedPubId());
							mediaEntity1.setIsCollected(0);
							mediaEntity1.setPlaytime(0L);
							mediaEntity1.setAlbumYearMonth(yearmonth);
							mediaEntity1.setAlbumVersion(version);
							mediaEntity1.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
							mediaEntity1.setIsNew(1);
							mediaEntity1.setDuration(media.getDuration());
							mediaEntity1.setIndex(index);
							mediaEntity1.setVideoType(media.getVideoType());
							mediaDao.insert(mediaEntity1);
						} else if (!mediaEntity.getTimeUpdated().equals(media.getTimeUpdated())) {
							// The replacement resets Downloaded, IsCollected and Playtime to 0 and
							// IsNew to 1, so an updated media loses its download mark, collection
							// mark and play progress.
							MediaEntity mediaEntity1 = new MediaEntity();
							mediaEntity1.setId(mediaEntity.getId());
							mediaEntity1.setMediaId(media.getId());
							mediaEntity1.setName(media.getName());
							mediaEntity1.setType(media.getType());
							mediaEntity1.setPictureUrl(media.getPictureUrl());
							mediaEntity1.setVid(media.getDataPath());
							mediaEntity1.setTimeUpdated(media.getTimeUpdated());
							mediaEntity1.setDownloaded(0);
							mediaEntity1.setTimeUpdated(media.getTimeUpdated());
							mediaEntity1.setDescription(media.getDescription());
							mediaEntity1.setAlbumId(media.getAlbumId());
							mediaEntity1.setCopyright(media.getCopyright());
							mediaEntity1.setMedPubId(media.getMedPubId());
							mediaEntity1.setIsCollected(0);
							mediaEntity1.setPlaytime(0L);
							mediaEntity1.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
							mediaEntity1.setAlbumYearMonth(yearmonth);
							mediaEntity1.setAlbumVersion(version);
							mediaEntity1.setIsNew(1);
							mediaEntity1.setDuration(media.getDuration());
							mediaEntity1.setIndex(index);
							mediaEntity1.setVideoType(media.getVideoType());
							mediaDao.update(mediaEntity1);
						}

						// Backfills the list position into rows stored without an index.
						if (mediaEntity.getIndex() == null) {
							mediaEntity.setIndex(index);
							mediaDao.update(mediaEntity);
						}
					}
				} catch (Exception e) {
					LogUtil.logError("greendaomanagerlog", e.toString());
				}
			}
		} catch (Exception e) {
			LogUtil.logError("greendaomanagerlog", e.toString());

		}
	}

	/**
	 * Looks at the first row of the current user with this medPubId. It is new only when IsNew is
	 * exactly 1; no row returns false.
	 */
	public synchronized boolean isNewMedia(int medpubId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(TbMediaDao.Properties.MedPubId.eq(medpubId), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())).build();
		if (qb.list().size() > 0) {
			MediaEntity mediaEntity = qb.list().get(0);
			return mediaEntity.getIsNew() == 1;
		}
		return false;
	}

	/**
	 * Stops at the first row of the album with IsNew 1. An album with no stored rows has no new
	 * media.
	 */
	public synchronized boolean hasNewMedia(int aid) {
		List<MediaEntity> mediaEntities = getInstance().getMediasByAlbum(aid);
		boolean isNew = false;
		for (MediaEntity media : mediaEntities) {
			if (media.getIsNew() == 1) {
				isNew = true;
				break;
			}
		}
		return isNew;
	}

	/**
	 * True when the album has stored media and every one of them has been played (playtime above
	 * 0, as in getPlayedMedias). An album with no stored media has not ended.
	 */
	public synchronized boolean isAlbumEnded(int aid) {
		List<MediaEntity> mediaEntities = getInstance().getMediasByAlbum(aid);
		// An empty album returns false before the loop, which would otherwise return true for an
		// empty list.
		if (mediaEntities.size() == 0) {
			return false;
		}
		for (MediaEntity media : mediaEntities) {
			if (media.getPlaytime() == null || media.getPlaytime() <= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears IsNew on the first matching row only; other rows with the same medPubId keep their
	 * flag.
	 */
	public synchronized void markMediaRead(int medpubId) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(medpubId), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
		if (qb.list().size() != 0) {
			MediaEntity mediaEntity = qb.list().get(0);
			mediaEntity.setIsNew(0);
			mediaDao.update(mediaEntity);
		}
	}

	/**
	 * Sets the flag on the first album row of the current user with this aid; markMediaDownloaded
	 * passes 1. An unknown aid changes nothing.
	 */
	public synchronized void setAlbumNew(int aid, int isNew) {
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}
		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();

		qb.where(qb.and(TbAlbumDao.Properties.Aid.eq(aid), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
		if (qb.list().size() != 0) {
			TbAlbum album = qb.list().get(0);
			album.setIsNew(isNew);
			albumDao.update(album);
		}
	}

	/**
	 * Rebuilds each stored recommendation from its comma-separated media id list by matching the
	 * ids against stored media rows. Unlike the list readers above, any exception returns null, so
	 * callers must handle null as well as an empty list.
	 */
	public synchronized List<Recommend> getRecommends() {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		try {
			// Media rows are read without a user filter, so rows of every user can match. That is
			// one reason a media id can match several rows and why the dedupe below is needed.
			List<MediaEntity> dbMedias = mediaDao.queryBuilder().build().list();
			List<RecommendEntity> recommendEntities = recommendDao.queryBuilder().build().list();
			List<Recommend> recommends = new ArrayList<>();
			for (RecommendEntity recommendEntity : recommendEntities) {
				Recommend recommend = new Recommend();
				recommend.setGift(recommendEntity.getGift());
				recommend.setVersion(recommendEntity.getVersion());
				recommend.setYearsMonth(recommendEntity.getYearsMonth());
				List<MediaPub> mediaPubs = new ArrayList<>();
				// saveRecommend leaves a trailing comma, and String.split drops trailing empty
				// strings. Example: "12,15," splits into ["12", "15"].
				String[] mediaIds = recommendEntity.getMediaIds().split(",");
				for (String medid : mediaIds) {
					// Ids that no stored row has are skipped, and the output order follows the id
					// list.
					for (MediaEntity dbMedia : dbMedias) {
						if (String.valueOf(dbMedia.getMediaId()).equals(medid)) {
							MediaPub mediaPub = new MediaPub();
							mediaPub.setId(dbMedia.getMediaId());
							mediaPub.setName(dbMedia.getName());
							mediaPub.setType(dbMedia.getType());
							mediaPub.setPictureUrl(dbMedia.getPictureUrl());
							mediaPub.setTimeUpdated(dbMedia.getTimeUpdated());
							mediaPub.setTimeUpdated(dbMedia.getTimeUpdated());
							mediaPub.setDescription(dbMedia.getDescription());
							mediaPub.setAlbumId(dbMedia.getAlbumId());
							mediaPub.setCopyright(dbMedia.getCopyright());
							mediaPub.setMedPubId(dbMedia.getMedPubId());
							mediaPub.setDataPath(dbMedia.getVid());
							mediaPub.setDuration(dbMedia.getDuration());
							mediaPub.setVideoType(dbMedia.getVideoType());
							mediaPubs.add(mediaPub);
						}
					}
				}
				// For each position i, scans from the end down to i+1 and removes entries with the
				// same id. Walking j downward keeps the lower indices valid after a remove.
				// Example: ids [4, 7, 4] become [4, 7], keeping the first occurrence.
				for (int i = 0; i < mediaPubs.size() - 1; i++) {
					for (int j = mediaPubs.size() - 1; j > i; j--) {
						if (mediaPubs.get(j).getId() == mediaPubs.get(i).getId()) {
							mediaPubs.remove(j);
						}
					}
				}
				recommend.setMediaPubs(mediaPubs);
				recommends.add(recommend);
			}
			return recommends;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only inserts: a recommendation whose RecId is already stored is left untouched, so replacing
	 * one means removing the stored rows first, for example with clearRecommends. The RecId lookup
	 * is not filtered by user.
	 */
	public synchronized void saveRecommend(Recommend recommend) {
		if (recommendDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			recommendDao = daoMaster.newSession().getRecommendDao();
		}
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<RecommendEntity> qb = recommendDao.queryBuilder();
		Query<RecommendEntity> query = qb.where(TbRecommendDao.Properties.RecId.eq(recommend.getRecId())).build();
		if (query.list().size() == 0) {
			RecommendEntity recommendEntity = new RecommendEntity();
			StringBuilder mediaIds = new StringBuilder();
			recommendEntity.setRecId(recommend.getRecId());
			recommendEntity.setGift(recommend.getGift());
			recommendEntity.setVersion(recommend.getVersion());
			recommendEntity.setYearsMonth(recommend.getYearsMonth());
			// Makes sure each recommended media has a row for the current user, stamped with the
			// recommendation's version and year-month. No Index is set on these rows.
			for (MediaPub mediaPub : recommend.getMediaPubs()) {
				QueryBuilder<MediaEntity> qb1 = mediaDao.queryBuilder();
				qb1.where(qb1.and(TbMediaDao.Properties.MediaId.eq(mediaPub.getId()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))).build();
				if (qb1.list().size() == 0) {
					MediaEntity media = new MediaEntity();
					media.setMediaId(mediaPub.getId());
					media.setName(mediaPub.getName());
					media.setType(mediaPub.getType());
					media.setPictureUrl(mediaPub.getPictureUrl());
					media.setVid(mediaPub.getDataPath());
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDownloaded(0);
					media.setTimeUpdated(mediaPub.getTimeUpdated());
					media.setDescription(mediaPub.getDescription());
					media.setAlbumId(mediaPub.getAlbumId());
					media.setCopyright(mediaPub.getCopyright());
					media.setMedPubId(mediaPub.getMedPubId());
					media.setIsCollected(0);
					media.setPlaytime(0L);
					media.setAlbumVersion(recommend.getVersion());
					media.setAlbumYearMonth(recommend.getYearsMonth());
					media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
					media.setIsNew(1);
					media.setDuration(mediaPub.getDuration());
					media.setVideoType(mediaPub.getVideoType());
					mediaDao.insert(media);
				} else {
					MediaEntity mediaEntity = qb1.list().get(0);

					if (!mediaEntity.getUserId().equals(String.valueOf(AppContext.getInstance().getUserSub()))) {
						MediaEntity media = new MediaEntity();
						media.setMediaId(mediaPub.getId());
						media.setName(mediaPub.getName());
						media.setType(mediaPub.getType());
						media.setPictureUrl(mediaPub.getPictureUrl());
						media.setVid(mediaPub.getDataPath());
						media.setTimeUpdated(mediaPub.getTimeUpdated());
						media.setDownloaded(0);
						media.setTimeUpdated(mediaPub.getTimeUpdated());
						media.setDescription(mediaPub.getDescription());
						media.setAlbumId(mediaPub.getAlbumId());
						media.setCopyright(mediaPub.getCopyright());
						media.setMedPubId(mediaPub.getMedPubId());
						media.setIsCollected(0);
						media.setPlaytime(0L);
						media.setAlbumVersion(recommend.getVersion());
						media.setAlbumYearMonth(recommend.getYearsMonth());
						media.setUserId(String.valueOf(AppContext.getInstance().getUserSub()));
						media.setIsNew(1);
						media.setDuration(mediaPub.getDuration());
						media.setVideoType(mediaPub.getVideoType());
						mediaDao.insert(media);
					}
				}
				// The id is appended whether or not a row was inserted. Example: ids 12 and 15
				// give "12,15,".
				mediaIds.append(mediaPub.getId() + ",");
			}
			recommendEntity.setMediaIds(mediaIds.toString());
			recommendDao.insert(recommendEntity);
		}
	}

	/**
	 * 清除推荐数据
	 */
	public synchronized void clearRecommends() {
		if (recommendDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			recommendDao = daoMaster.newSession().getRecommendDao();
		}
		if (recommendDao != null)
			recommendDao.deleteAll();
	}

	/**
	 * Sets IsCollected on the first row of the current user with this medPubId; other rows sharing
	 * the medPubId are not changed.
	 */
	public synchronized void markMediaCollected(int id) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(id), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		if (qb.list().size() > 0) {
			MediaEntity media = qb.list().get(0);
			media.setIsCollected(1);
			mediaDao.update(media);
		}
	}

	/**
	 * Mirror of markMediaCollected: clears IsCollected on the first matching row only.
	 */
	public synchronized void unmarkMediaCollected(int id) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MedPubId.eq(id), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		if (qb.list().size() > 0) {
			MediaEntity media = qb.list().get(0);
			media.setIsCollected(0);
			mediaDao.update(media);
		}
	}

	/**
	 * Keyed by MediaId, so every row of the current user holding this media, in any album, gets
	 * the same playtime. A value above 0 is what getPlayedMedias and isAlbumEnded count as played.
	 */
	public synchronized void updatePlaytime(MediaPub mediaPub, long playtime) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}

		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.MediaId.eq(mediaPub.getId()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		if (qb.list().size() > 0) {
			List<MediaEntity> medias = qb.list();
			for (int i = 0; i < medias.size(); i++) {
				MediaEntity mediaEntity = medias.get(i);
				mediaEntity.setPlaytime(playtime);
				mediaDao.update(mediaEntity);
			}
		}
	}

	/**
	 * Returns the current user's rows with Playtime above 0; rows whose Playtime is null do not
	 * match.
	 */
	public synchronized List<MediaEntity> getPlayedMedias() {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Playtime.gt(0), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		return qb.list();
	}

	/**
	 * Always inserts a new row and removes none. getLoginUser and updateNickname use whichever row
	 * their query returns first, so clearLoginUser has to run before this if only the new user
	 * should remain.
	 */
	public synchronized void saveLoginUser(LoginUserBean user) {
		if (userDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			userDao = daoMaster.newSession().getUserDao();
		}

		TbUser entity = new TbUser();
		entity.setSub(user.getSub());
		entity.setAccessToken(user.getAccess_token());
		entity.setRefreshToken(user.getRefresh_token());
		entity.setNickname(user.getNickname());
		userDao.insert(entity);
	}

	public synchronized void saveWatchHistory(MediaPub mediaPub) {
		try {
			if (mediaPubHistoryDao == null) {
				MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
						"tesla-db", null);
				SQLiteDatabase db = helper.getWritableDatabase();
				MediaDaoMaster daoMaster = new MediaDaoMaster(db);
				mediaPubHistoryDao = daoMaster.newSession().getMediaPubHistoryDao();
			}
			// getAlbumById returns null for an unknown album; the resulting exception is caught
			// below, logged, and no history row is written.
			TbAlbum album = getAlbumById(mediaPub.getAlbumId());
			// Mutates the caller's MediaPub: its version and year-month are overwritten from the
			// album row.
			mediaPub.setVersion(album.getCbsNumber());
			mediaPub.setYearMonth(album.getYearsMonth());
			// Only this user's history rows are scanned, and every entry with the same
			// medPubId is deleted. Re-watching therefore moves the item to the newest position
			// instead of duplicating it.
			QueryBuilder<HistoryMedia> hqb = mediaPubHistoryDao.queryBuilder();
			hqb.where(TbMediaPubHistoryDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()));
			List<HistoryMedia> medias = hqb.list();
			if (medias != null) {
				for (int i = 0; i < medias.size(); i++) {
					if (mediaPub.getMedPubId() == medias.get(i).getMedPubId()) {
						mediaPubHistoryDao.delete(medias.get(i));
					}
				}
			}
			HistoryMedia mediaPubHistory = new HistoryMedia();
			mediaPubHistory.setAlbumId(mediaPub.getAlbumId());
			mediaPubHistory.setCopyright(mediaPub.getCopyright());
			mediaPubHistory.setDataPath(mediaPub.getDataPath());
			mediaPubHistory.setDescription(mediaPub.getDescription());
			// MediaId is filled with the medPubId, and deleteWatchHistory matches on this field.
			mediaPubHistory.setMediaId(mediaPub.getMedPubId());
			mediaPubHistory.setName(mediaPub.getName());
			mediaPubHistory.setOriginUrl(mediaPub.getOriginUrl());
			mediaPubHistory.setPictureUrl(mediaPub.getPictureUrl());
			mediaPubHistory.setType(mediaPub.getType());
			mediaPubHistory.setVersion(mediaPub.getVersion());
			mediaPubHistory.setTimeUpdated(mediaPub.getTimeUpdated());
			mediaPubHistory.setMedPubId(mediaPub.getMedPubId());
			mediaPubHistory.setDuration(mediaPub.getDuration());
			mediaPubHistory.setYearMonth(mediaPub.getYearMonth());
			mediaPubHistory.setUserId(AppContext.getInstance().getUserSub());
			mediaPubHistoryDao.insert(mediaPubHistory);
		} catch (Exception e) {
            LogUtil.logFatal("greendao", "观看历史插入失败:" + e.toString());
		}
	}

	/**
	 * Returns the current user's history with the list order reversed. When rows come back in
	 * insertion order, the delete-then-insert in saveWatchHistory puts the most recently watched
	 * item first. Any exception gives an empty list.
	 */
	public synchronized List<HistoryMedia> getWatchHistory() {
		try {
			if (mediaPubHistoryDao == null) {
				MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
						"tesla-db", null);
				SQLiteDatabase db = helper.getWritableDatabase();
				MediaDaoMaster daoMaster = new MediaDaoMaster(db);
				mediaPubHistoryDao = daoMaster.newSession().getMediaPubHistoryDao();
			}
			QueryBuilder<HistoryMedia> qb = mediaPubHistoryDao.queryBuilder();
			qb.where(TbMediaPubHistoryDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()));
			List<HistoryMedia> historyMedias = qb.list();
			Collections.reverse(historyMedias);
			return historyMedias;
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/**
	 * The argument is a medPubId, compared against the MediaId field that saveWatchHistory fills
	 * with the medPubId. Only the current user's entries are removed.
	 */
	public synchronized void deleteWatchHistory(int medPubId) {
		if (mediaPubHistoryDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaPubHistoryDao = daoMaster.newSession().getMediaPubHistoryDao();
		}
		List<HistoryMedia> medias = mediaPubHistoryDao.queryBuilder().where(TbMediaPubHistoryDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())).list();
		if (medias != null) {
			for (int i = 0; i < medias.size(); i++) {
				if (medias.get(i).getMediaId() == medPubId) {
					mediaPubHistoryDao.delete(medias.get(i));
				}
			}
		}
	}

	/**
	 * Not filtered by user: the nickname goes on whichever user row the query returns first, and
	 * nothing happens when the table is empty.
	 */
	public synchronized void updateNickname(String nickname) {
		if (userDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			userDao = daoMaster.newSession().getUserDao();
		}
		QueryBuilder<TbUser> qb = userDao.queryBuilder();
		if (qb.list().size() > 0) {
			TbUser user = qb.list().get(0);
			user.setNickname(nickname);
			userDao.update(user);
		}
	}

	/**
	 * Removes every stored user row, which is what keeps the first-row reads in getLoginUser and
	 * updateNickname meaningful after a later saveLoginUser.
	 */
	public synchronized void clearLoginUser() {
		if (userDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			userDao = daoMaster.newSession().getUserDao();
		}
		userDao.deleteAll();
	}

	/**
	 * Never returns null: with no stored user, an empty LoginUserBean comes back. Only the first
	 * row returned is copied.
	 */
	public synchronized LoginUserBean getLoginUser() {
		if (userDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			userDao = daoMaster.newSession().getUserDao();
		}
		LoginUserBean user = new LoginUserBean();
		QueryBuilder<TbUser> qb = userDao.queryBuilder();
		Query<TbUser> query = qb.build();
		if (query.list().size() != 0) {
			List<TbUser> userEntities = query.list();
			user.setSub(userEntities.get(0).getSub());
			user.setAccess_token(userEntities.get(0).getAccessToken());
			user.setRefresh_token(userEntities.get(0).getRefreshToken());
			user.setNickname(userEntities.get(0).getNickname());
		}
		return user;
	}

    /**
     * Restores version state into AppContext from the first stored row of each version table.
     * Cookie keys, the category map, the multi-version flag and the current version are replaced
     * only when the stored JSON has a history map; the create day is set whenever the JSON parses.
     */
    public synchronized void loadHistoryVersions() {
		if (versionDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			versionDao = daoMaster.newSession().getVersionDao();
		}
		QueryBuilder<HistoryVersionEntity> qb = versionDao.queryBuilder();
		Query<HistoryVersionEntity> query = qb.build();
		if (query.list().size() > 0) {
			String json = query.list().get(0).getData();
			HistoryVersion historyVersion = JsonUtil.fromJson(json, HistoryVersion.class);
			if (historyVersion != null) {
				if (historyVersion.getHistoryVersions() != null) {
					// The existing keys are cleared before the sorted list is handed over.
					AppContext.getInstance().getCookieKeys().clear();
					List<String> months = new ArrayList<>();
					for (Map.Entry<String, List<String>> e : historyVersion.getHistoryVersions().entrySet()) {
						months.add(e.getKey());
					}
					// The synchronized wrapper sorts the backing list in place, so months itself
					// is in PlanComparator order when it is passed on.
					Collections.sort(Collections.synchronizedList(months), new PlanComparator());
					AppContext.getInstance().setCookieKeys(months);
					AppContext.getInstance().setCategoryMonthMap(historyVersion.getHistoryVersions());
					AppContext.getInstance().setMultiVersion(historyVersion.getMultiVersion());
					AppContext.getInstance().setCurrentVersion(historyVersion.getVersion());
				}
				AppContext.getInstance().setCreateDay(historyVersion.getCreateDay());
			}
		}

        // The list stored in the round-version table restores the round names.
        if (roundVersionDao == null) {
            MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
                    "tesla-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            MediaDaoMaster daoMaster = new MediaDaoMaster(db);
            roundVersionDao = daoMaster.newSession().getRoundVersionDao();
        }
        QueryBuilder<RoundVersionEntity> qb1 = roundVersionDao.queryBuilder();
        Query<RoundVersionEntity> query1 = qb1.build();
        if (query1.list().size() > 0) {
            String json = query1.list().get(0).getData();
            // The stored data must be a JSON array of strings, the form saveRoundVersion is
            // expected to receive.
            List<String> versions = JsonUtil.parseArray(json, String.class);
            AppContext.getInstance().setRoundNames(versions);
        }
	}

    /**
     * Keeps at most one row when the table is written only here: an existing first row is
     * overwritten under its own id, and otherwise a row is inserted. loadHistoryVersions reads
     * that first row back.
     */
    public synchronized void saveHistoryVersion(HistoryVersion version) {
		HistoryVersionEntity versionEntity = new HistoryVersionEntity();
		String strData = JsonUtil.toJson(version);
		versionEntity.setData(strData);
		if (historyVersionDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			historyVersionDao = daoMaster.newSession().getVersionDao();
		}
		if (historyVersionDao.queryBuilder().list().size() > 0) {
			versionEntity.setId(historyVersionDao.queryBuilder().list().get(0).getId());
			historyVersionDao.update(versionEntity);
		} else {
			historyVersionDao.insert(versionEntity);
		}
	}

    /**
     * Same single-row overwrite as saveHistoryVersion. The string is stored as given, and
     * loadHistoryVersions later parses it as a JSON array of strings.
     */
    public synchronized void saveRoundVersion(String versions) {
        RoundVersionEntity versionEntity = new RoundVersionEntity();
        versionEntity.setData(versions);
        if (roundVersionDao == null) {
            MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
                    "tesla-db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            MediaDaoMaster daoMaster = new MediaDaoMaster(db);
            roundVersionDao = daoMaster.newSession().getRoundVersionDao();
        }
        if (roundVersionDao.queryBuilder().list().size() > 0) {
            versionEntity.setId(roundVersionDao.queryBuilder().list().get(0).getId());
            roundVersionDao.update(versionEntity);
        } else {
            roundVersionDao.insert(versionEntity);
        }
    }

	/**
	 * Matches on the Name column, not a description column. The keywords go straight into the LIKE
	 * pattern, so % and _ in them act as wildcards, and a null argument becomes the literal
	 * pattern "%null%".
	 */
	public synchronized List<MediaEntity> searchMediasByDescription(String keywords) {
		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Name.like("%" + keywords + "%"), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		return qb.list();
	}

	/**
	 * Substring match on the album name for the current user; % and _ in the keywords act as LIKE
	 * wildcards.
	 */
	public synchronized List<TbAlbum> searchAlbumsByName(String keywords) {
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}
		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.Name.like("%" + keywords + "%"), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()))   );
		return qb.list();
	}

	/**
	 * Matches on the YearsMonth column of the current user's albums; % and _ in the keywords act
	 * as LIKE wildcards.
	 */
	public synchronized List<TbAlbum> searchAlbumsByDescription(String keywords) {
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}
		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.YearsMonth.like("%" + keywords + "%"), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		return qb.list();
	}

	/**
	 * Exact match on cbsNumber and year-month for the current user, keeping only albums whose Gift
	 * value is 0.
	 */
	public synchronized List<TbAlbum> getAlbumsByVersion(String versionName, String month){
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}

		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.CbsNumber.eq(versionName), TbAlbumDao.Properties.YearsMonth.eq(month), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub()), TbAlbumDao.Properties.Gift.eq(0)));
		return qb.list();
	}

	/**
	 * Same exact match as getAlbumsByVersion without the Gift filter; both album cleanups use it
	 * to find stored albums of an incoming year-month.
	 */
	public synchronized List<TbAlbum> findAlbumsByYearMonth(String cbsNumber, String month) {
		if (albumDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			albumDao = daoMaster.newSession().getAlbumDao();
		}

		QueryBuilder<TbAlbum> qb = albumDao.queryBuilder();
		qb.where(qb.and(TbAlbumDao.Properties.CbsNumber.eq(cbsNumber), TbAlbumDao.Properties.YearsMonth.eq(month), TbAlbumDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));
		// The result of this call is discarded; the returned list comes from the second call.
		qb.list();
		return qb.list();
	}

	/**
	 * Returns the first ad matching both type and space, or null. Ads are not filtered by user.
	 */
	public synchronized AdEntity getAd(String adSpace, int adType) {
		if (adDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			adDao = daoMaster.newSession().getAdDao();
		}
		QueryBuilder<AdEntity> qb = adDao.queryBuilder();
		qb.where(qb.and(TbADDao.Properties.AdType.eq(adType), TbADDao.Properties.AdSpace.eq(adSpace)));
		if (qb.list().size() > 0) {
			return qb.list().get(0);
		}
		return null;
	}

	/**
	 * Cancels queued downloads for the entity's vid, resets download marks on every row of the
	 * current user that shares that vid through clearDownload, then deletes the given row by its
	 * key. The other rows sharing the vid stay in place but are no longer marked downloaded. Files
	 * on disk are left for the caller.
	 */
	public synchronized void deleteMedia(MediaEntity mediaEntity) {
		DownloadManager manager = DownloadManager.getInstance(AppContext.getContext());
		ConcurrentLinkedQueue<DownloadTask> queue = manager.getDownloadingQueue();
		if (queue != null && queue.size() > 0) {
			for (int i = 0; i < queue.size(); i++) {
				for (DownloadTask downloadTask : queue) {
					if(mediaEntity.getVid().equals(downloadTask.getVid())) {
						manager.removeTask(downloadTask);
					}
				}
			}
		}

		if (mediaDao == null) {
			MigrationOpenHelper helper = new MigrationOpenHelper(AppContext.getContext(),
					"tesla-db", null);
			SQLiteDatabase db = helper.getWritableDatabase();
			MediaDaoMaster daoMaster = new MediaDaoMaster(db);
			mediaDao = daoMaster.newSession().getMediaDao();
		}
		QueryBuilder<MediaEntity> qb = mediaDao.queryBuilder();
		qb.where(qb.and(TbMediaDao.Properties.Vid.eq(mediaEntity.getVid()), TbMediaDao.Properties.UserId.eq(AppContext.getInstance().getUserSub())));

		List<MediaEntity> entities = qb.list();
		if (entities.size() > 0) {
			for (MediaEntity media : entities) {
				// clearDownload resolves the vid again from each medPubId and resets all rows with
				// it, so one pass already covers every row and later passes rewrite the same
				// values.
				clearDownload(media.getMedPubId());
			}
		}
		mediaDao.delete(mediaEntity);
	}
}
