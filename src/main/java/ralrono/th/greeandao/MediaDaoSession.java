/*
 * Holds one DAO per entity table for a single session and registers each against its entity class.
 * The constructor copies each DaoConfig out of the master's map, gives the copy an identity scope
 * of the requested type, builds the DAO on that copy with this session, and then maps the entity
 * class to the DAO. Getters hand the DAOs to callers. Because configs are cloned, entity caches
 * are not shared between sessions made from the same master.
 */
package ralrono.th.greeandao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class MediaDaoSession extends AbstractDaoSession {
    /**
     * Each DAO is paired with the cloned config it was built on; that config holds this session's
     * identity scope.
     */
    private final TbMediaDao mediaDao;
    private final DaoConfig mediaConfig;
    private final TbRecommendDao recommendDao;
    private final DaoConfig recommendConfig;
    private final TbMessagesDao messagesDao;
    private final DaoConfig messagesConfig;
    private final TbMessageDao messageDao;
    private final DaoConfig messageConfig;
    private final TbUserDao userDao;
    private final DaoConfig userConfig;
    private final TbVersionDao versionDao;
    private final DaoConfig versionConfig;

    private final TbNoticeDao noticeDao;
    private final DaoConfig noticeConfig;

    private final TbADDao adDao;
    private final DaoConfig adConfig;

    private final TbAlbumDao albumDao;
    private final DaoConfig albumConfig;

    private final TbRoundVersionDao roundVersionDao;
    private final DaoConfig roundVersionConfig;

    private final TbMediaPubHistoryDao mediaPubHistoryDao;
    private final DaoConfig mediaPubHistoryConfig;
    /**
     * daoConfigMap must contain every DAO class read below; MediaDaoMaster registers all of them,
     * but a map missing one makes get return null and the clone call throw NullPointerException.
     */
    public MediaDaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>daoConfigMap) {
        super(db);
        // Cloning first means initIdentityScope changes only this session's copy, and the master's
        // config stays untouched for later sessions.
        mediaConfig = daoConfigMap.get(TbMediaDao.class).clone();
        mediaConfig.initIdentityScope(type);
        recommendConfig = daoConfigMap.get(TbRecommendDao.class).clone();
        recommendConfig.initIdentityScope(type);
        messagesConfig = daoConfigMap.get(TbMessagesDao.class).clone();
        messagesConfig.initIdentityScope(type);
        messageConfig = daoConfigMap.get(TbMessageDao.class).clone();
        messageConfig.initIdentityScope(type);
        userConfig = daoConfigMap.get(TbUserDao.class).clone();
        userConfig.initIdentityScope(type);
        versionConfig = daoConfigMap.get(TbVersionDao.class).clone();
        versionConfig.initIdentityScope(type);
        noticeConfig = daoConfigMap.get(TbNoticeDao.class).clone();
        noticeConfig.initIdentityScope(type);
        adConfig = daoConfigMap.get(TbADDao.class).clone();
        adConfig.initIdentityScope(type);
        albumConfig = daoConfigMap.get(TbAlbumDao.class).clone();
        albumConfig.initIdentityScope(type);
        roundVersionConfig = daoConfigMap.get(TbRoundVersionDao.class).clone();
        roundVersionConfig.initIdentityScope(type);
        mediaPubHistoryConfig = daoConfigMap.get(TbMediaPubHistoryDao.class).clone();
        mediaPubHistoryConfig.initIdentityScope(type);
        // DAOs are built only after every config has its identity scope, because each DAO takes
        // its config at construction.
        mediaDao = new TbMediaDao(mediaConfig, this);
        recommendDao = new TbRecommendDao(recommendConfig, this);
        messagesDao = new TbMessagesDao(messagesConfig, this);
        messageDao = new TbMessageDao(messageConfig, this);
        userDao = new TbUserDao(userConfig, this);
        versionDao = new TbVersionDao(versionConfig, this);
        noticeDao = new TbNoticeDao(noticeConfig, this);
        adDao = new TbADDao(adConfig, this);
        albumDao = new TbAlbumDao(albumConfig,this);
        roundVersionDao = new TbRoundVersionDao(roundVersionConfig,this);
        mediaPubHistoryDao = new TbMediaPubHistoryDao(mediaPubHistoryConfig,this);
        // registerDao maps each entity class to its DAO, so the base session's generic calls, such
        // as insert or load on an entity, reach the right table.
        registerDao(MediaEntity.class, mediaDao);
        registerDao(RecommendEntity.class, recommendDao);
        registerDao(TbMessages.class, messagesDao);
        registerDao(TbMessage.class, messageDao);
        registerDao(TbUser.class, userDao);
        registerDao(HistoryVersionEntity.class, versionDao);
        registerDao(TbNotice.class,noticeDao);
        registerDao(AdEntity.class,adDao);
        registerDao(TbAlbum.class,albumDao);
        registerDao(RoundVersionEntity.class,roundVersionDao);
        registerDao(HistoryMedia.class,mediaPubHistoryDao);
    }

    /**
     * The DAO fields are final, so each getter returns the same instance for the life of the
     * session.
     */
    public TbMediaDao getMediaDao() {
        return mediaDao;
    }

    public TbRecommendDao getRecommendDao() {
        return recommendDao;
    }

    public TbUserDao getUserDao() {
        return userDao;
    }

    public TbVersionDao getVersionDao() {
        return versionDao;
    }

    public TbNoticeDao getNoticeDao(){
        return noticeDao;
    }

    public TbADDao getAdDao() {
        return adDao;
    }

    public TbAlbumDao getAlbumDao() {
        return albumDao;
    }

    public TbRoundVersionDao getRoundVersionDao(){
        return roundVersionDao;
    }

    public TbMediaPubHistoryDao getMediaPubHistoryDao(){
        return mediaPubHistoryDao;
    }
}
