/*
 * Holds one stored event: a numeric id, the event's JSON payload serialized as a string, and an
 * integer status.
 */
package cc.selvozo.linktrack.model;

public class EventRecord {
    private Long id;
    private String data;
    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
