package com.dalnono.ximss;

import java.util.List;

import org.w3c.dom.Element;

/** Part of the server stand-in: file list and file store requests. */
class StandInFiles {

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        return false;
    }
}
