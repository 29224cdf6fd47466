/*
 * Stores one finished call as a row of CGP_CALLS through the ORM annotations. The six-argument
 * constructor fills every column but the key, and the class has no setters, so the getters only
 * read what was recorded.
 */
package com.dalnono.pronto.android.model;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

/** One ended call of the call history. */
@Entity(table = "CGP_CALLS")
public class CGPCallRecord {
    /**
     * Row key. No constructor sets it, so it stays 0 in a record that Call has just built.
     */
    @Id
    @Column(name = "ID")
    private long pk;

    @Column(name = "CGP_PEER", nullable = false)
    private String peer;

    // the peer's name when the call was made
    @Column(name = "CGP_NAME")
    private String name;

    @Column(name = "CGP_INCOMING")
    private boolean incoming;

    // the call was never connected
    @Column(name = "CGP_MISSED")
    private boolean missed;

    /**
     * Wall-clock start in milliseconds; Call passes the System.currentTimeMillis() value it took
     * when the call object was created.
     */
    @Column(name = "CGP_STARTED")
    @Index(name = "IDX_CALL_STARTED")
    private long started;

    // milliseconds connected
    @Column(name = "CGP_DURATION")
    private long duration;

    public CGPCallRecord() {
    }

    /**
     * As Call builds it, missed is true only for an incoming call that never connected, and
     * duration is then 0 because no connect time exists.
     */
    public CGPCallRecord(String peer, String name, boolean incoming, boolean missed, long started, long duration) {
        this.peer = peer;
        this.name = name;
        this.incoming = incoming;
        this.missed = missed;
        this.started = started;
        this.duration = duration;
    }

    public long getPk() { return pk; }
    public String getPeer() { return peer; }
    public String getName() { return name; }
    public boolean isIncoming() { return incoming; }
    public boolean isMissed() { return missed; }
    public long getStarted() { return started; }
    public long getDuration() { return duration; }
}
