package com.umojo.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the ORM library com.umojo.orm, over android.database.sqlite: a query on one entity
 * class. Names are Java field names; every value is bound as an SQL parameter.
 */
public class Query<T> {

    private final EntityManager em;
    private final Class<T> cls;
    private final EntityManager.Meta meta;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private final StringBuilder order = new StringBuilder();

    Query(EntityManager em, Class<T> cls, EntityManager.Meta meta) {
        this.em = em;
        this.cls = cls;
        this.meta = meta;
    }

    public Condition where(String fieldName) {
        return new Condition(meta.column(fieldName));
    }

    /** A condition on one field, ANDed with the others of the query. */
    public class Condition {
        private final String column;

        Condition(String column) {
            this.column = column;
        }

        public Query<T> isEqualTo(Object value) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            if (value == null) {
                where.append(column).append(" IS NULL");
            } else {
                where.append(column).append(" = ?");
                args.add(EntityManager.Meta.arg(value));
            }
            return Query.this;
        }
    }

    public Query<T> orderBy(String fieldName, String direction) {
        if (!"ASC".equalsIgnoreCase(direction) && !"DESC".equalsIgnoreCase(direction)) {
            throw new IllegalArgumentException("order direction " + direction);
        }
        if (order.length() > 0) {
            order.append(", ");
        }
        order.append(meta.column(fieldName)).append(' ').append(direction.toUpperCase());
        return this;
    }

    public List<T> load() {
        return load(null);
    }

    public T loadSingle() {
        List<T> list = load("1");
        return list.isEmpty() ? null : list.get(0);
    }

    public long loadCount() {
        return DatabaseUtils.queryNumEntries(em.db, meta.table, selection(), selectionArgs());
    }

    /** Sets fields of the matched rows: update(field, value, field, value, ...). */
    public int update(Object... fieldValuePairs) {
        if (fieldValuePairs.length == 0 || fieldValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("update takes field, value pairs");
        }
        ContentValues cv = new ContentValues();
        for (int i = 0; i < fieldValuePairs.length; i += 2) {
            EntityManager.Meta.put(cv, meta.column((String) fieldValuePairs[i]), fieldValuePairs[i + 1]);
        }
        return em.db.update(meta.table, cv, selection(), selectionArgs());
    }

    public int delete() {
        return em.db.delete(meta.table, selection(), selectionArgs());
    }

    private List<T> load(String limit) {
        List<T> list = new ArrayList<>();
        Cursor cur = em.db.query(meta.table, meta.columnList, selection(), selectionArgs(), null, null,
                order.length() > 0 ? order.toString() : null, limit);
        try {
            while (cur.moveToNext()) {
                list.add(cls.cast(meta.read(cur)));
            }
        } finally {
            cur.close();
        }
        return list;
    }

    private String selection() {
        return where.length() > 0 ? where.toString() : null;
    }

    private String[] selectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }
}
