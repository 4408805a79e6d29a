/*
 * A plain data holder with one private field and one getter and setter pair for each column, and
 * no other logic. Every numeric field is a boxed Integer, so each can hold null for a missing
 * value instead of a default 0. Setters store what they are given, null included, without any
 * check.
 */
package ralrono.th.greeandao;

/**
 * Watch-history row (TB_MEDIA_PUB_HISTORY); mediaId holds the medPubId, as MediaDbManager.saveWatchHistory writes it.
 */
public class HistoryMedia {
    /**
     * Null until a value is set; nothing here assigns one.
     */
    private Integer id;
    private Integer albumId;
    private String copyright;
    private String dataPath;
    private String description;
    private Integer duration;
    /**
     * medPubId and mediaId are separate fields with their own accessors, so writing one leaves the
     * other unchanged.
     */
    private Integer medPubId;
    private Integer mediaId;
    private String name;
    private String originUrl;
    private String pictureUrl;
    /**
     * Kept as text; this class does no parsing, so its format and sort order depend on whoever
     * fills it.
     */
    private String timeUpdated;
    private Integer type;
    private String userId;
    /**
     * Plain strings here; any matching, such as against a list of stage names, happens outside
     * this class.
     */
    private String version;
    private String yearMonth;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getAlbumId() { return albumId; }
    public void setAlbumId(Integer albumId) { this.albumId = albumId; }
    public String getCopyright() { return copyright; }
    public void setCopyright(String copyright) { this.copyright = copyright; }
    public String getDataPath() { return dataPath; }
    public void setDataPath(String dataPath) { this.dataPath = dataPath; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }
    public Integer getMedPubId() { return medPubId; }
    public void setMedPubId(Integer medPubId) { this.medPubId = medPubId; }
    public Integer getMediaId() { return mediaId; }
    public void setMediaId(Integer mediaId) { this.mediaId = mediaId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOriginUrl() { return originUrl; }
    public void setOriginUrl(String originUrl) { this.originUrl = originUrl; }
    public String getPictureUrl() { return pictureUrl; }
    public void setPictureUrl(String pictureUrl) { this.pictureUrl = pictureUrl; }
    public String getTimeUpdated() { return timeUpdated; }
    public void setTimeUpdated(String timeUpdated) { this.timeUpdated = timeUpdated; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getYearMonth() { return yearMonth; }
    public void setYearMonth(String yearMonth) { this.yearMonth = yearMonth; }
}
