package ralrono.th.greeandao;

/**
 * Row of TB_MESSAGES; only registered with the session.
 */
public class TbMessages {
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
