/*
 * Runs each request synchronously against the in-process server under the shared lock, and wraps
 * the answers and server messages as Runnables. post() queues these until start() and posts them
 * to the main looper after that. sendRequest holds back the async messages the server raises
 * during a request and queues them only after the request's data and completion callback, so that
 * callback runs before them. dispatch chooses the first processor, in registration order, whose
 * tag, attribute and value match the message, and otherwise the earliest one registered with no
 * tag. setAsyncProcessor replaces any processor registered with the same tag, attribute and value.
 */
package com.dalnono.ximss;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replacement for the XIMSS client library, joined in-process to StandInServer (no network).
 * Login completion, request answers, async messages and network events run on the main looper
 * through reflection on the given ref (a Class: public static method; an object: its method);
 * a session delivers nothing before start(). Exceptions in callbacks are logged.
 */
public class Session {
    private static final String TAG = "ximss";
    private static final Class<?>[] DATA = {Element.class, Element.class};
    private static final Class<?>[] DONE = {String.class, Element.class};
    static final Object LOCK = StandInServer.class;

    final Document doc = newDocument();
    final StandInServer.Account account;
    boolean closed;
    private boolean started;
    private List<Element> held;
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private final List<Object[]> processors = new ArrayList<Object[]>(); // ref, method, tag, attr, value
    private Object netErrorRef, netOKRef;
    private String netErrorMethod, netOKMethod;

    Session(StandInServer.Account account) {
        this.account = account;
    }

    public static String getVersion() {
        return "1.0 (stand-in)";
    }

    public static boolean isXMLNamespaceAware() {
        return false;
    }

    static DocumentBuilderFactory factory() {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(isXMLNamespaceAware());
        f.setIgnoringComments(true);
        return f;
    }

    static Document newDocument() {
        try {
            return factory().newDocumentBuilder().newDocument();
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    public static Element preCreateXMLNode(String tag) {
        return newDocument().createElement(tag);
    }

    /** Runs the requests without a session; returns the first error code or null. */
    public static String preSession(Map params, Element[] requests, Class ref, String[] dataMethods) {
        for (int i = 0; i < requests.length; i++) {
            List<Element> data = new ArrayList<Element>();
            String error = StandInServer.preSession(params, requests[i], data);
            for (Element item : data) {
                call(ref, dataMethods == null ? null : dataMethods[i], DATA, item, requests[i]);
            }
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public static void create(final Map params, final Class ref, final String method) {
        Thread login = new Thread(new Runnable() {
            public void run() {
                final String[] error = new String[1];
                final Session session = StandInServer.login(params, error);
                mainPost(new Runnable() {
                    public void run() {
                        call(ref, method, new Class<?>[]{Session.class, String.class}, session, error[0]);
                    }
                });
            }
        }, "ximss-login");
        login.setDaemon(true);
        StandInServer.loginThread = login;
        login.start();
    }

    public Element createXMLNode(String tag) {
        synchronized (LOCK) {
            return doc.createElement(tag);
        }
    }

    public void setAsyncProcessor(Object ref, String method, String tag, String attr, String value) {
        synchronized (LOCK) {
            for (Iterator<Object[]> i = processors.iterator(); i.hasNext(); ) {
                Object[] p = i.next();
                if (same(p[2], tag) && same(p[3], attr) && same(p[4], value)) {
                    i.remove();
                }
            }
            processors.add(new Object[]{ref, method, tag, attr, value});
        }
    }

    public void setNetworkErrorProcessor(Class ref, String method, int timeout) {
        netErrorRef = ref;
        netErrorMethod = method;
    }

    public void setNetworkOKProcessor(Class ref, String method) {
        netOKRef = ref;
        netOKMethod = method;
    }

    public void start() {
        synchronized (LOCK) {
            started = true;
            for (Runnable r : pending) {
                mainPost(r);
            }
            pending.clear();
        }
    }

    public void sendRequest(final Element request, final Object ref, final String dataMethod,
                            final String completionMethod, boolean now) {
        synchronized (LOCK) {
            final List<Element> data = new ArrayList<Element>();
            held = new ArrayList<Element>();
            String result;
            try {
                result = StandInServer.request(this, request, data);
            } catch (RuntimeException err) {
                Log.e(TAG, "stand-in failed on <" + request.getTagName() + ">", err);
                result = "internal error";
            }
            final String error = result;
            List<Element> messages = held;
            held = null;
            post(new Runnable() {
                public void run() {
                    for (Element item : data) {
                        call(ref, dataMethod, DATA, item, request);
                    }
                    call(ref, completionMethod, DONE, error, request);
                }
            });
            for (Element message : messages) {
                async(message);
            }
        }
    }

    public void close(final Object ref, final String method) {
        synchronized (LOCK) {
            final Element bye = doc.createElement("bye");
            final String error = StandInServer.close(this, bye);
            post(new Runnable() {
                public void run() {
                    call(ref, method, DONE, error, bye);
                }
            });
        }
    }

    /** Queues a server message (imported into this session's document) for the async processors. */
    void async(Element message) {
        synchronized (LOCK) {
            final Element m = (Element) doc.importNode(message, true);
            if (held != null) {
                held.add(m);
                return;
            }
            post(new Runnable() {
                public void run() {
                    dispatch(m);
                }
            });
        }
    }

    void networkError(final boolean fatal, final int secondsElapsed) {
        post(new Runnable() {
            public void run() {
                Object result = call(netErrorRef, netErrorMethod, new Class<?>[]{Boolean.class, Integer.class},
                        Boolean.valueOf(fatal), Integer.valueOf(secondsElapsed));
                // When the error processor yields nothing (none is set, it returns void, or the
                // call fails), the fatal flag alone decides whether the session is dropped;
                // otherwise only a TRUE result drops it.
                if (result != null ? Boolean.TRUE.equals(result) : fatal) {
                    StandInServer.drop(Session.this);
                }
            }
        });
    }

    void networkOK() {
        post(new Runnable() {
            public void run() {
                call(netOKRef, netOKMethod, new Class<?>[0]);
            }
        });
    }

    private void dispatch(Element message) {
        Object[] found = null;
        synchronized (LOCK) {
            for (Object[] p : processors) {
                if (p[2] == null) {
                    found = (found == null) ? p : found;
                } else if (p[2].equals(message.getTagName()) && (p[3] == null ||
                        (p[4] == null ? message.hasAttribute((String) p[3]) : p[4].equals(message.getAttribute((String) p[3]))))) {
                    found = p;
                    break;
                }
            }
        }
        if (found == null) {
            Log.w(TAG, "no processor for <" + message.getTagName() + ">");
        } else {
            call(found[0], (String) found[1], new Class<?>[]{Element.class}, message);
        }
    }

    private void post(Runnable r) {
        synchronized (LOCK) {
            if (started) {
                mainPost(r);
            } else {
                pending.add(r);
            }
        }
    }

    private static void mainPost(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable err) {
                    Log.e(TAG, "callback failed", err);
                }
            }
        });
    }

    static Object call(Object ref, String method, Class<?>[] types, Object... args) {
        if (ref == null || method == null) {
            return null;
        }
        boolean onClass = ref instanceof Class;
        try {
            Method m = (onClass ? (Class<?>) ref : ref.getClass()).getMethod(method, types);
            if (onClass && !Modifier.isStatic(m.getModifiers())) {
                throw new NoSuchMethodException(method + " is not static");
            }
            m.setAccessible(true);
            return m.invoke(onClass ? null : ref, args);
        } catch (InvocationTargetException err) {
            Log.e(TAG, "processor " + method + " failed", err.getCause());
        } catch (Exception err) {
            Log.e(TAG, "cannot call processor " + method, err);
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? b == null : a.equals(b);
    }
}
