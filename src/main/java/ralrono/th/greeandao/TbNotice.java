package ralrono.th.greeandao;

/**
 * Row of TB_NOTICE; only registered with the session.
 */
public class TbNotice {
    private Long id;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
}
