/*
 * Stores one chat message as a CGP_MESSAGES row, grouped by the indexed chat column. The
 * four-argument constructor stamps created with the current wall-clock time and leaves pending
 * true until setPending marks the message confirmed; setCreated can replace the timestamp.
 */
package com.dalnono.pronto.android.model;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/** One instant message of a chat. */
@Entity(table = "CGP_MESSAGES")
public class CGPMessage {
    @Id
    @Column(name = "ID")
    private long pk;

    // peer of the chat
    @Column(name = "CGP_CHAT", nullable = false)
    @Index(name = "IDX_MSG_CHAT")
    private String chat;

    @Column(name = "CGP_SENDER")
    private String sender;

    @Column(name = "CGP_RECIPIENT")
    private String recipient;

    @Column(name = "CGP_TEXT")
    private String message;

    @Column(name = "CGP_CREATED")
    @Index(name = "IDX_MSG_CREATED")
    private long created;

    // not yet confirmed by the server
    @Column(name = "CGP_PENDING")
    private boolean pending = true;

    /**
     * pending is still true here, since the field initializer runs for every constructor.
     */
    public CGPMessage() {
    }

    /**
     * created comes from System.currentTimeMillis() on this device; setCreated replaces it when
     * another time is wanted.
     */
    public CGPMessage(String chat, String sender, String recipient, String message) {
        this.chat = chat;
        this.sender = sender;
        this.recipient = recipient;
        this.message = message;
        this.created = System.currentTimeMillis();
    }

    public long getPk() { return pk; }
    public String getChat() { return chat; }
    public String getSender() { return sender; }
    public String getMessage() { return message; }
    public void setPending(boolean pending) { this.pending = pending; }
    public long getCreated() { return created; }
    public void setCreated(long created) { this.created = created; }
}
