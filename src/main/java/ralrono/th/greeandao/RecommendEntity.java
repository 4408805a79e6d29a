/*
 * Plain holder for one TB_RECOMMEND row; every field is a boxed type, so any can be null, and id
 * is the row key.
 */
package ralrono.th.greeandao;

/**
 * A stored recommend (TB_RECOMMEND); mediaIds lists its media ids, each followed by a comma ("12,34,").
 */
public class RecommendEntity {
    private Long id;
    private Integer recId;
    private Integer gift;
    private String version;
    private String yearsMonth;
    /**
     * For ids 12 and 34 the value is "12,34,"; String.split(",") on it yields ["12", "34"],
     * because split drops the trailing empty entry, and adding an id means appending "56,".
     */
    private String mediaIds;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Integer getRecId() { return recId; }
    public void setRecId(Integer recId) { this.recId = recId; }
    public Integer getGift() { return gift; }
    public void setGift(Integer gift) { this.gift = gift; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getYearsMonth() { return yearsMonth; }
    public void setYearsMonth(String yearsMonth) { this.yearsMonth = yearsMonth; }
    public String getMediaIds() { return mediaIds; }
    public void setMediaIds(String mediaIds) { this.mediaIds = mediaIds; }
}
