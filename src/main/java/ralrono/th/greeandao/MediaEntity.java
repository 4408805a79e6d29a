/*
 * Holds one TB_MEDIA row as boxed fields with a getter and setter each; TbMediaDao copies every
 * field except originUrl to and from the column whose position equals that field's ordinal in
 * TbMediaDao.Properties. All fields are wrapper types, so any of them can be null and callers must
 * check before unboxing. The class is Serializable, so every field, originUrl included, travels
 * with an instance through Java serialization even though the database does not keep it.
 */
package ralrono.th.greeandao;

import java.io.Serializable;

/**
 * Media row of the current user (TB_MEDIA), built from MediaPub/Media in MediaDbManager. One row per media and album;
 * rows of one vid share its download. originUrl is not stored.
 */
public class MediaEntity implements Serializable {
    /**
     * Row key kept in the "_id" column; it stays null on a new entity until
     * TbMediaDao.updateKeyAfterInsert writes the SQLite row id back after an insert.
     */
    private Long id;
    private Integer mediaId;
    private String name;
    private Integer type;
    private String pictureUrl;
    private String vid;
    private String timeUpdated;
    private Integer downloaded;
    private String downloadPath;
    /**
     * A Long because TbMediaDao reads the SIZE column with DaoColumns.getLong; playtime is read
     * the same way, while the other numeric fields use getInt.
     */
    private Long size;
    private String description;
    private Integer albumId;
    private String copyright;
    private Integer medPubId;
    private Integer isCollected;
    private Long playtime;
    private String albumYearMonth;
    private String albumVersion;
    private String userId;
    private Integer isNew;
    private Integer duration;
    /**
     * Kept in the column "INDEX", an SQL keyword, which works only because TbMediaDao quotes every
     * identifier; hand-written SQL naming this column must quote it too.
     */
    private Integer index;
    private Integer videoType;
    /**
     * Memory only: TbMediaDao neither binds nor reads this field, so an entity loaded from
     * TB_MEDIA has it null until something sets it again.
     */
    private String originUrl;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getMediaId() { return mediaId; }
    public void setMediaId(Integer mediaId) { this.mediaId = mediaId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public Integer getDownloaded() { return downloaded; }
    public void setDownloaded(Integer downloaded) { this.downloaded = downloaded; }
    public String getDownloadPath() { return downloadPath; }
    public void setDownloadPath(String downloadPath) { this.downloadPath = downloadPath; }
    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getAlbumId() { return albumId; }
    public void setAlbumId(Integer albumId) { this.albumId = albumId; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public Integer getMedPubId() { return medPubId; }
    public void setMedPubId(Integer medPubId) { this.medPubId = medPubId; }
    public Integer getIsCollected() { return isCollected; }
    public void setIsCollected(Integer isCollected) { this.isCollected = isCollected; }
    public Long getPlaytime() { return playtime; }
    public void setPlaytime(Long playtime) { this.playtime = playtime; }
    public String getAlbumYearMonth() { return albumYearMonth; }
    public void setAlbumYearMonth(String albumYearMonth) { this.albumYearMonth = albumYearMonth; }
    public String getAlbumVersion() { return albumVersion; }
    public void setAlbumVersion(String albumVersion) { this.albumVersion = albumVersion; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Integer getIsNew() { return isNew; }
    public void setIsNew(Integer isNew) { this.isNew = isNew; }
    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }
    public Integer getIndex() { return index; }
    public void setIndex(Integer index) { this.index = index; }
    public Integer getVideoType() { return videoType; }
    public void setVideoType(Integer videoType) { this.videoType = videoType; }
    public String getOriginUrl() { return originUrl; }
    public void setOriginUrl(String originUrl) { this.originUrl = originUrl; }
}
