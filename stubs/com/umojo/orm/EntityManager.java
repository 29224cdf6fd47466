package com.umojo.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the ORM library com.umojo.orm (no registry serves it), over android.database.sqlite.
 * Entities are mapped from their annotations; a table and its indexes are made on first use of a class.
 */
public class EntityManager {

    final SQLiteDatabase db;
    private final Map<Class<?>, Meta> metas = new HashMap<>();

    EntityManager(SQLiteDatabase db) {
        this.db = db;
    }

    public void create(Object obj) {
        Meta m = meta(obj.getClass());
        long id = db.insertOrThrow(m.table, null, m.values(obj));
        if (m.id != null) {
            m.set(obj, m.id, id);
        }
    }

    public void save(Object obj) {
        Meta m = meta(obj.getClass());
        db.update(m.table, m.values(obj), m.idWhere(), m.idArgs(obj));
    }

    public void delete(Object obj) {
        Meta m = meta(obj.getClass());
        db.delete(m.table, m.idWhere(), m.idArgs(obj));
    }

    public void deleteAll(Class<?> cls) {
        db.delete(meta(cls).table, null, null);
    }

    public <T> Query<T> createQuery(Class<T> cls) {
        return new Query<>(this, cls, meta(cls));
    }

    synchronized Meta meta(Class<?> cls) {
        Meta m = metas.get(cls);
        if (m == null) {
            m = new Meta(cls);
            db.execSQL(m.ddl);
            for (String sql : m.indexes) {
                db.execSQL(sql);
            }
            metas.put(cls, m);
        }
        return m;
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** How one class is stored: its table, its columns and its id. */
    static final class Meta {
        final String table;
        final String ddl;
        final List<String> indexes = new ArrayList<>();
        final Map<String, Field> fields = new LinkedHashMap<>();   // field name -> field
        final Map<Field, String> columns = new HashMap<>();        // field -> quoted column name
        final String[] columnList;
        Field id;
        private Constructor<?> ctor;

        Meta(Class<?> cls) {
            Entity e = cls.getAnnotation(Entity.class);
            table = quote(e != null && e.table().length() > 0 ? e.table() : cls.getSimpleName());
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            Map<String, List<String>> ix = new LinkedHashMap<>();
            for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Column c = f.getAnnotation(Column.class);
                    String col = quote(c != null && c.name().length() > 0 ? c.name() : f.getName());
                    if (!fields.isEmpty()) {
                        sb.append(", ");
                    }
                    sb.append(col);
                    if (f.isAnnotationPresent(Id.class)) {
                        id = f;
                        sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                    } else {
                        sb.append(' ').append(sqlType(f.getType()));
                        if (c != null && !c.nullable()) sb.append(" NOT NULL");
                        if (c != null && c.unique()) sb.append(" UNIQUE");
                    }
                    Index i = f.getAnnotation(Index.class);
                    if (i != null) {
                        ix.computeIfAbsent(i.name(), n -> new ArrayList<>()).add(col);
                    }
                    fields.put(f.getName(), f);
                    columns.put(f, col);
                }
            }
            ddl = sb.append(')').toString();
            for (Map.Entry<String, List<String>> i : ix.entrySet()) {
                indexes.add("CREATE INDEX IF NOT EXISTS " + quote(i.getKey()) + " ON " + table
                        + " (" + String.join(", ", i.getValue()) + ")");
            }
            columnList = new String[fields.size()];
            int n = 0;
            for (Field f : fields.values()) {
                columnList[n++] = columns.get(f);
            }
            try {
                ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
            } catch (NoSuchMethodException err) {
                ctor = null;
            }
        }

        String column(String fieldName) {
            Field f = fields.get(fieldName);
            if (f == null) {
                throw new IllegalArgumentException("no stored field " + fieldName + " in " + table);
            }
            return columns.get(f);
        }

        ContentValues values(Object obj) {
            ContentValues cv = new ContentValues();
            for (Field f : fields.values()) {
                if (f != id) {
                    put(cv, columns.get(f), get(obj, f));
                }
            }
            return cv;
        }

        String idWhere() {
            if (id == null) {
                throw new IllegalStateException("no @Id in " + table);
            }
            return columns.get(id) + " = ?";
        }

        String[] idArgs(Object obj) {
            return new String[] { String.valueOf(get(obj, id)) };
        }

        Object read(Cursor cur) {
            try {
                if (ctor == null) {
                    throw new IllegalStateException("no no-arg constructor for " + table);
                }
                Object obj = ctor.newInstance();
                int i = 0;
                for (Field f : fields.values()) {
                    if (!cur.isNull(i) || !f.getType().isPrimitive()) {
                        set(obj, f, cur.isNull(i) ? null : fromCursor(cur, i, f.getType()));
                    }
                    i++;
                }
                return obj;
            } catch (ReflectiveOperationException err) {
                throw new IllegalStateException(err);
            }
        }

        static Object get(Object obj, Field f) {
            try {
                return f.get(obj);
            } catch (IllegalAccessException err) {
                throw new IllegalStateException(err);
            }
        }

        void set(Object obj, Field f, Object value) {
            try {
                Class<?> t = box(f.getType());
                if (value instanceof Long && t == Integer.class) {
                    value = ((Long) value).intValue();
                }
                f.set(obj, value);
            } catch (IllegalAccessException err) {
                throw new IllegalStateException(err);
            }
        }

        static Class<?> box(Class<?> t) {
            if (!t.isPrimitive()) return t;
            if (t == long.class) return Long.class;
            if (t == int.class) return Integer.class;
            if (t == short.class) return Short.class;
            if (t == boolean.class) return Boolean.class;
            if (t == double.class) return Double.class;
            if (t == float.class) return Float.class;
            return t;
        }

        static String sqlType(Class<?> type) {
            Class<?> t = box(type);
            if (t == String.class || t.isEnum()) return "TEXT";
            if (t == Double.class || t == Float.class) return "REAL";
            if (t == byte[].class) return "BLOB";
            if (t == Long.class || t == Integer.class || t == Short.class || t == Boolean.class || t == Date.class) {
                return "INTEGER";
            }
            throw new IllegalArgumentException("unsupported stored type " + type.getName());
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        static Object fromCursor(Cursor cur, int i, Class<?> type) {
            Class<?> t = box(type);
            if (t == Long.class) return cur.getLong(i);
            if (t == Integer.class) return cur.getInt(i);
            if (t == Short.class) return cur.getShort(i);
            if (t == Boolean.class) return cur.getLong(i) != 0;
            if (t == Double.class) return cur.getDouble(i);
            if (t == Float.class) return cur.getFloat(i);
            if (t == byte[].class) return cur.getBlob(i);
            if (t == Date.class) return new Date(cur.getLong(i));
            if (t.isEnum()) return Enum.valueOf((Class) t, cur.getString(i));
            return cur.getString(i);
        }

        /** Puts a Java value into the values of an insert or update, with its SQL type. */
        static void put(ContentValues cv, String col, Object v) {
            if (v == null) cv.putNull(col);
            else if (v instanceof Boolean) cv.put(col, (Boolean) v ? 1 : 0);
            else if (v instanceof Double || v instanceof Float) cv.put(col, ((Number) v).doubleValue());
            else if (v instanceof Number) cv.put(col, ((Number) v).longValue());
            else if (v instanceof byte[]) cv.put(col, (byte[]) v);
            else if (v instanceof Date) cv.put(col, ((Date) v).getTime());
            else if (v instanceof Enum) cv.put(col, ((Enum<?>) v).name());
            else cv.put(col, v.toString());
        }

        /** The text of a Java value as a bound argument (column affinity turns it back into a number). */
        static String arg(Object v) {
            if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
            if (v instanceof Date) return String.valueOf(((Date) v).getTime());
            if (v instanceof Enum) return ((Enum<?>) v).name();
            return v.toString();
        }
    }
}
