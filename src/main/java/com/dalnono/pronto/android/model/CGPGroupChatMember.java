/*
 * Stores one member of a group chat as a CGP_GROUPCHAT_MEMBERS row. The indexed chat column ties
 * the row to its room, and the setters let the caller fill every column but the key.
 */
package com.dalnono.pronto.android.model;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/** A participant of a multiuser chat: its address (id), room nickname (clientId) and role. */
@Entity(table = "CGP_GROUPCHAT_MEMBERS")
public class CGPGroupChatMember {
    /**
     * Row key, separate from id. No method here sets it.
     */
    @Id
    @Column(name = "ID")
    private long pk;

    // peer of the chat (room)
    @Column(name = "CGP_CHAT", nullable = false)
    @Index(name = "IDX_MEMBER_CHAT")
    private String chat;

    /**
     * The member's address, distinct from pk and from the room nickname kept in clientId.
     */
    @Column(name = "CGP_MEMBER_ID")
    private String id;

    @Column(name = "CGP_CLIENT_ID")
    private String clientId;

    @Column(name = "CGP_ROLE")
    private String role;

    public long getPk() { return pk; }
    public String getChat() { return chat; }
    public void setChat(String chat) { this.chat = chat; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
}
