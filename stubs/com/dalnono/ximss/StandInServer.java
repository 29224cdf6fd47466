package com.dalnono.ximss;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the server, in-process and plain (the server itself is not rebuilt). State comes
 * from a data file (system property ximss.standin.data: class path resource or file; default
 * com/dalnono/ximss/server-data.xml). Login and core requests are answered here; other requests go
 * to StandInContacts, StandInIM, StandInCalls, StandInFiles and StandInDisco in turn.
 * For tests: reset(), deliver(xml), received(tag), failNetwork(fatal, seconds),
 * recoverNetwork(), awaitLogin().
 * For the area handlers: domain(), data() (the root element), account(name), child(parent, tag),
 * children(parent, tag), element(request, tag), copy(request, source) (answers live in the
 * request's document), push(message) (an async message to the logged-in session; during a request
 * it follows that request's answer).
 */
public class StandInServer {

    /** An account of the data file; its parts are live elements of {@code data}. */
    public static class Account {
        public final Element data;
        public final String name;
        public String password, realName;
        public final List<String> options = new ArrayList<String>();
        public Element prefs, vCard, roster, contacts, files;
        public int voicemail;

        Account(Element data) {
            this.data = data;
            name = data.getAttribute("name").toLowerCase(Locale.US);
            password = data.getAttribute("password");
            realName = data.getAttribute("realName");
            for (Element option : children(data, "option")) {
                options.add(option.getTextContent().trim());
            }
            prefs = child(data, "prefs");
            vCard = child(data, "vCard");
            roster = child(data, "roster");
            contacts = child(data, "contacts");
            files = child(data, "files");
            Element vm = child(data, "voicemail");
            voicemail = (vm == null) ? 0 : Integer.parseInt(vm.getAttribute("count"));
        }

        public String address() {
            return name + "@" + domain();
        }
    }

    static volatile Thread loginThread;
    private static Element root;
    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static final List<Element> log = new ArrayList<Element>();
    private static Session current;
    private static boolean failing;
    private static int sessionCount;

    public static synchronized void reset() {
        String name = System.getProperty("ximss.standin.data", "com/dalnono/ximss/server-data.xml");
        try {
            InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                in = new FileInputStream(name);
            }
            try {
                root = Session.factory().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception err) {
            throw new IllegalStateException("cannot load " + name, err);
        }
        trim(root);
        accounts.clear();
        for (Element e : children(root, "account")) {
            Account a = new Account(e);
            accounts.put(a.name, a);
        }
        log.clear();
        drop(current);
        failing = false;
    }

    public static synchronized void deliver(String xml) {
        try {
            push(Session.factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException err) {
            throw new IllegalArgumentException(err);
        }
    }

    public static synchronized List<Element> received(String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Element e : log) {
            if (e.getTagName().equals(tag)) {
                result.add(e);
            }
        }
        return result;
    }

    /** From now on requests fail; the logged-in session reports a network error. */
    public static synchronized void failNetwork(boolean fatal, int secondsElapsed) {
        failing = true;
        if (current != null) {
            current.networkError(fatal, secondsElapsed);
        }
    }

    public static synchronized void recoverNetwork() {
        failing = false;
        if (current != null) {
            current.networkOK();
        }
    }

    /** Waits until the last login attempt has answered (its callback is then posted to the main looper). */
    public static void awaitLogin() throws InterruptedException {
        Thread t = loginThread;
        if (t != null) {
            t.join();
        }
    }

    public static synchronized String domain() {
        return data().getAttribute("domain");
    }

    public static synchronized Element data() {
        if (root == null) {
            reset();
        }
        return root;
    }

    /** The account by name or by name@domain, or null. */
    public static synchronized Account account(String name) {
        return accounts.get(localName(name));
    }

    private static String localName(String name) {
        int at = name.lastIndexOf('@');
        if (at >= 0 && name.substring(at + 1).equalsIgnoreCase(domain())) {
            name = name.substring(0, at);
        }
        return name.trim().toLowerCase(Locale.US);
    }

    /** Sends a server message to the logged-in session. */
    public static synchronized void push(Element message) {
        if (current == null) {
            throw new IllegalStateException("no session is logged in");
        }
        current.async(message);
    }

    public static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Child elements with that tag (any tag if null). */
    public static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public static Element element(Element request, String tag) {
        return request.getOwnerDocument().createElement(tag);
    }

    public static Element copy(Element request, Element source) {
        return (Element) request.getOwnerDocument().importNode(source, true);
    }

    static synchronized Session login(Map params, String[] error) {
        data();
        String user = String.valueOf(params.get("userName"));
        Element rec = root.getOwnerDocument().createElement("login");
        rec.setAttribute("serverName", String.valueOf(params.get("serverName")));
        rec.setAttribute("userName", user);
        log.add(rec);
        error[0] = checkServer(params);
        Account a = account(user);
        if (error[0] == null && a == null) {
            error[0] = "unknown account";
        } else if (error[0] == null && !a.password.equals(params.get("password"))) {
            error[0] = "incorrect password or account name";
        }
        if (error[0] != null) {
            return null;
        }
        drop(current);
        current = new Session(a);
        Element s = current.doc.createElement("session");
        s.setAttribute("urlID", "s" + (++sessionCount));
        s.setAttribute("userName", a.address());
        s.setAttribute("realName", a.realName);
        current.async(s);
        return current;
    }

    static synchronized String preSession(Map params, Element request, List<Element> data) {
        data();
        String error = checkServer(params);
        if (error != null) {
            return error;
        }
        log.add((Element) request.cloneNode(true));
        return preRequest(request, data);
    }

    static synchronized String request(Session session, Element request, List<Element> data) {
        if (failing) {
            return "communication error";
        }
        if (session.closed || session != current) {
            return "session is closed";
        }
        log.add((Element) request.cloneNode(true));
        Account a = session.account;
        String tag = request.getTagName();
        if (tag.equals("noop") || tag.equals("signalBind") || (tag.equals("presenceSet") && !request.hasAttribute("peer"))) {
            return null;
        } else if (tag.equals("licenseCheck")) {
            return "license is not valid";
        } else if (tag.equals("readStatus")) {
            Element status = element(request, "readStatusData");
            for (String option : a.options) {
                status.appendChild(element(request, "option")).setTextContent(option);
            }
            data.add(status);
            return null;
        } else if (tag.equals("readTime")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Element time = element(request, "currentTime");
            time.setAttribute("gmtTime", format.format(new Date()));
            data.add(time);
            return null;
        } else if (tag.equals("prefsRead")) {
            data.add(a.prefs == null ? element(request, "prefs") : copy(request, a.prefs));
            return null;
        } else if (tag.equals("mailboxList") && "VoiceMail".equals(request.getAttribute("filter"))) {
            Element box = element(request, "mailbox");
            box.setAttribute("mailbox", "VoiceMail");
            box.setAttribute("MESSAGES", String.valueOf(a.voicemail));
            data.add(box);
            return null;
        } else if (tag.equals("fileRead") && "profile.vcf".equals(request.getAttribute("fileName"))) {
            if (a.vCard == null) {
                return "file is not found";
            }
            Element file = element(request, "fileData");
            file.setAttribute("type", "vcard");
            file.appendChild(copy(request, a.vCard));
            data.add(file);
            return null;
        }
        String[] error = new String[1];
        if (StandInContacts.handle(a, request, data, error) || StandInIM.handle(a, request, data, error) ||
                StandInCalls.handle(a, request, data, error) || StandInFiles.handle(a, request, data, error) ||
                StandInDisco.handle(a, request, data, error)) {
            return error[0];
        }
        return "unknown request";
    }

    static synchronized String close(Session session, Element bye) {
        if (failing || session.closed || session != current) {
            drop(session);
            return failing ? "communication error" : "session is closed";
        }
        log.add((Element) bye.cloneNode(true));
        drop(session);
        return null;
    }

    static synchronized void drop(Session session) {
        if (session != null) {
            session.closed = true;
            if (session == current) {
                current = null;
            }
        }
    }

    private static String checkServer(Map params) {
        if (failing) {
            return "communication error";
        }
        Object server = params.get("serverName");
        return (server != null && server.toString().trim().equalsIgnoreCase(domain())) ? null : "server is not found";
    }

    private static String preRequest(Element request, List<Element> data) {
        Element features = child(root, "features");
        if (request.getTagName().equals("listFeatures")) {
            data.add(features == null ? element(request, "features") : copy(request, features));
            return null;
        } else if (!request.getTagName().equals("signup")) {
            return "unknown request";
        } else if (features == null || child(features, "signup") == null) {
            return "signup is not enabled";
        }
        String name = localName(request.getAttribute("userName"));
        if (name.isEmpty() || name.indexOf('@') >= 0) {
            return "illegal account name";
        } else if (accounts.containsKey(name)) {
            return "account already exists";
        }
        Element e = root.getOwnerDocument().createElement("account");
        e.setAttribute("name", name);
        e.setAttribute("password", request.getAttribute("password"));
        e.setAttribute("realName", request.getAttribute("realName"));
        e.appendChild(root.getOwnerDocument().createElement("option")).setTextContent("MobilePronto");
        root.appendChild(e);
        accounts.put(name, new Account(e));
        return null;
    }

    private static void trim(Node node) {
        for (Node n = node.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) {
                node.removeChild(n);
            } else {
                trim(n);
            }
        }
    }
}
