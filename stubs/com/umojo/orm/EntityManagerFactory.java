package com.umojo.orm;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/** Replacement for the ORM library com.umojo.orm, over android.database.sqlite: one EntityManager per application. */
public class EntityManagerFactory {

    private static final Map<Context, EntityManager> managers = new WeakHashMap<>();

    public static synchronized EntityManager getEntityManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EntityManager em = managers.get(app);
        if (em == null) {
            em = new EntityManager(app.openOrCreateDatabase("pronto.db", Context.MODE_PRIVATE, null));
            managers.put(app, em);
        }
        return em;
    }
}
