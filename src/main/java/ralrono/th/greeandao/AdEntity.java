package ralrono.th.greeandao;

/**
 * A stored ad (TB_AD), looked up by space and type.
 */
public class AdEntity {
    private Long id;
    private String adSpace;
    private Integer adType;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAdSpace() { return adSpace; }
    public void setAdSpace(String adSpace) { this.adSpace = adSpace; }
    public Integer getAdType() { return adType; }
    public void setAdType(Integer adType) { this.adType = adType; }
}
