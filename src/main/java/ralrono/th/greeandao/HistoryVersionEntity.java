package ralrono.th.greeandao;

/**
 * Single row (TB_VERSION) holding the purchase history (HistoryVersion) as JSON.
 */
public class HistoryVersionEntity {
    private Long id;
    private String data;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
