/*
 * Holds one TB_USER row: an identifier, the access and refresh tokens and a nickname, each moved
 * to and from its column by TbUserDao.
 */
package ralrono.th.greeandao;

/**
 * The signed-in user's tokens (TB_USER); only the first row is read.
 */
public class TbUser {
    /**
     * Null until the row is inserted, when TbUserDao.updateKeyAfterInsert sets it to the generated
     * row id.
     */
    private Long id;
    private String sub;
    private String accessToken;
    private String refreshToken;
    private String nickname;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getSub() { return sub; }
    public void setSub(String sub) { this.sub = sub; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
}
