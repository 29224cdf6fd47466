/*
 * Stores one external XMPP address as a CGP_XMPP_EXTERNAL row. The address column is declared
 * unique, and with no setter the address is fixed by the constructor.
 */
package com.dalnono.pronto.android.model;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;

/** An external XMPP address (tree) the user browses. */
@Entity(table = "CGP_XMPP_EXTERNAL")
public class CGPXMPPExternal {
    @Id
    @Column(name = "ID")
    private long pk;

    @Column(name = "CGP_ADDRESS", nullable = false, unique = true)
    private String address;

    public CGPXMPPExternal() {
    }

    public CGPXMPPExternal(String address) {
        this.address = address;
    }

    public long getPk() { return pk; }
    public String getAddress() { return address; }
}
