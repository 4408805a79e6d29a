/*
 * Plain entity for one album row, with boxed numbers and Strings so any field can be null; getters
 * and setters store and return values unchanged. It implements Serializable so an instance can be
 * written with Java object serialization.
 */
package ralrono.th.greeandao;

import java.io.Serializable;

public class TbAlbum implements Serializable {

    /**
     * A Long key can stay null, so an album can exist in memory before any key is assigned.
     */
    private Long id;
    private Integer aid;
    private String name;
    private String copyright;
    /**
     * Time and year-month values are kept as Strings; nothing here parses them or checks their
     * format.
     */
    private String timeUpdated;
    private String yearsMonth;
    private Integer gift;
    private String cbsNumber;
    private Integer isNew;
    private String userId;
    private Integer albumMediaId;
    private String albumPic;

    public TbAlbum() {
    }

    /**
     * Key-only constructor leaves every other field null.
     */
    public TbAlbum(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order from id to albumMediaId, with userId and albumMediaId after
     * isNew, so positional calls must match that order exactly.
     */
    public TbAlbum(Long id, Integer aid, String name, String copyright, String timeUpdated, String yearsMonth, Integer gift, String cbsNumber, Integer isNew,String userId,Integer albumMediaId) {
        this.id = id;
        this.aid = aid;
        this.name = name;
        this.copyright = copyright;
        this.timeUpdated = timeUpdated;
        this.yearsMonth = yearsMonth;
        this.gift = gift;
        this.cbsNumber = cbsNumber;
        this.isNew = isNew;
        this.userId = userId;
        this.albumMediaId = albumMediaId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getAid() {
        return aid;
    }

    public void setAid(Integer aid) {
        this.aid = aid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getTimeUpdated() {
        return timeUpdated;
    }

    public void setTimeUpdated(String timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    public String getYearsMonth() {
        return yearsMonth;
    }

    public void setYearsMonth(String yearsMonth) {
        this.yearsMonth = yearsMonth;
    }

    public Integer getGift() {
        return gift;
    }

    public void setGift(Integer gift) {
        this.gift = gift;
    }

    public String getCbsNumber() {
        return cbsNumber;
    }

    public void setCbsNumber(String cbsNumber) {
        this.cbsNumber = cbsNumber;
    }

    public Integer getIsNew() {
        return isNew;
    }

    public void setIsNew(Integer isNew) {
        this.isNew = isNew;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getAlbumMediaId() {
        return albumMediaId;
    }

    public void setAlbumMediaId(Integer albumMediaId) {
        this.albumMediaId = albumMediaId;
    }
}
