// Stand-in for the LitePal ORM library (org.litepal.crud.DataSupport), which no registry serves
// here: the static queries this app calls. A model's table is named by its simple class name.
package org.litepal.crud;

import android.database.Cursor;
import android.text.TextUtils;

import org.litepal.LitePal;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSupport {

    /** where("code = ?", code): the condition first, then one value for each '?'. */
    public static Query where(String... conditions) {
        return new Query().where(conditions);
    }

    /** select("manufacturer"): only these columns are read into the models. */
    public static Query select(String... columns) {
        return new Query().select(columns);
    }

    /** findBySQL(sql, values...): the raw cursor; the caller closes it. */
    public static Cursor findBySQL(String... sql) {
        return LitePal.getDatabase().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    public static class Query {
        private String[] columns;
        private String[] conditions;
        private String order;

        public Query select(String... columns) {
            this.columns = columns;
            return this;
        }

        public Query where(String... conditions) {
            this.conditions = conditions;
            return this;
        }

        public Query order(String order) {
            this.order = order;
            return this;
        }

        /** One model per row, each field set from the column of the same name (any case). */
        public <T> List<T> find(Class<T> modelClass) {
            StringBuilder sql = new StringBuilder("select ")
                    .append(columns == null ? "*" : TextUtils.join(", ", columns))
                    .append(" from ").append(modelClass.getSimpleName());
            String[] values = null;
            if (conditions != null && conditions.length > 0) {
                sql.append(" where ").append(conditions[0]);
                values = Arrays.copyOfRange(conditions, 1, conditions.length);
            }
            if (order != null) {
                sql.append(" order by ").append(order);
            }
            List<T> models = new ArrayList<>();
            Cursor cursor = LitePal.getDatabase().rawQuery(sql.toString(), values);
            try {
                while (cursor.moveToNext()) {
                    T model = newModel(modelClass);
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        Field field = findField(modelClass, cursor.getColumnName(i));
                        if (field != null && !cursor.isNull(i)) {
                            field.set(model, readValue(cursor, i, field.getType()));
                        }
                    }
                    models.add(model);
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot fill " + modelClass.getName(), e);
            } finally {
                cursor.close();
            }
            return models;
        }
    }

    /** Models need no no-arg constructor: the one with fewest parameters gets default values. */
    private static <T> T newModel(Class<T> modelClass) throws Exception {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : modelClass.getDeclaredConstructors()) {
            if (chosen == null || constructor.getParameterTypes().length < chosen.getParameterTypes().length) {
                chosen = constructor;
            }
        }
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        }
        chosen.setAccessible(true);
        return modelClass.cast(chosen.newInstance(args));
    }

    private static Field findField(Class<?> modelClass, String column) {
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(column)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object readValue(Cursor cursor, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(i);
        if (type == long.class || type == Long.class) return cursor.getLong(i);
        if (type == double.class || type == Double.class) return cursor.getDouble(i);
        if (type == float.class || type == Float.class) return cursor.getFloat(i);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(i) != 0;
        return cursor.getString(i);
    }
}
