package com.dalnono.ximss;

import java.util.List;

import org.w3c.dom.Element;

/** Part of the server stand-in: roster, contacts (address book), contact create requests. */
class StandInContacts {

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        return false;
    }
}
