package ralrono.th.greeandao;

/**
 * Single row (TB_ROUND_VERSION) holding the multi-version names as a JSON array.
 */
public class RoundVersionEntity {
    private Long id;
    private String data;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
