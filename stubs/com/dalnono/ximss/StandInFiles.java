package com.dalnono.ximss;

import java.util.List;

import org.w3c.dom.Element;

/** Part of the server stand-in: the account's stored files (fileList answers one fileInfo each). */
class StandInFiles {

    static boolean handle(StandInServer.Account account, Element request, List<Element> dataOut, String[] errorOut) {
        if (!request.getTagName().equals("fileList")) {
            return false;
        }
        if (account.files != null) {
            for (Element file : StandInServer.children(account.files, "fileInfo")) {
                dataOut.add((Element) StandInServer.copy(request, file).cloneNode(false));
            }
        }
        return true;
    }
}
