/*
 * The server-wide message to the users: a text shown from a moment until a moment (epoch
 * milliseconds; an until of 0 means no end). The id is the moment it was saved.
 */
package org.renrovo.core.server;

public class SystemMessage {

    private long id;
    private String text;
    private long from;
    private long until;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getUntil() {
        return until;
    }

    public void setUntil(long until) {
        this.until = until;
    }

    /** Whether there is no text. */
    public boolean checkEmpty() {
        return text == null || text.isBlank();
    }

    /** Whether the message is shown at the provided moment. */
    public boolean checkActive(long now) {
        return !checkEmpty() && from <= now && (until == 0 || now < until);
    }
}
