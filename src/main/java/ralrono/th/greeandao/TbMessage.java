/*
 * Plain entity for one message, holding a type code, text content and sender and receiver strings;
 * every field is boxed or a String, so any of them may be null.
 */
package ralrono.th.greeandao;

public class TbMessage {

    private Long id;
    private Integer type;
    private String content;
    private String sender;
    private String receiver;

    public TbMessage() {
    }

    /**
     * Sets all five fields in declaration order; the no-argument constructor leaves them null for
     * the setters to fill.
     */
    public TbMessage(Long id, Integer type, String content, String sender, String receiver) {
        this.id = id;
        this.type = type;
        this.content = content;
        this.sender = sender;
        this.receiver = receiver;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
