// Stand-in for the LitePal ORM library (org.litepal), which no registry serves here: only the
// members this app calls, over the app's own SQLite database named in assets/litepal.xml.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;

    /**
     * Keeps the application context. A database opened for an earlier context is closed, so the
     * next getDatabase opens the file of this one.
     */
    public static synchronized void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Opens (once) the database named by <dbname value="..."/> in assets/litepal.xml, as
     * databases/<dbname>.db, and creates the table of every <mapping class="..."/> that the file
     * lacks: named by the class's simple name, one column per non-static field.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        String dbName = null;
        List<String> mappings = new ArrayList<>();
        try {
            InputStream in = context.getAssets().open("litepal.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("dbname".equals(parser.getName())) dbName = parser.getAttributeValue(null, "value");
                if ("mapping".equals(parser.getName())) mappings.add(parser.getAttributeValue(null, "class"));
            }
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        database = context.openOrCreateDatabase(dbName + ".db", Context.MODE_PRIVATE, null);
        for (String mapping : mappings) {
            try {
                StringBuilder sql = new StringBuilder("create table if not exists ");
                Class<?> model = Class.forName(mapping);
                sql.append(model.getSimpleName()).append(" (id integer primary key autoincrement");
                for (Class<?> c = model; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) sql.append(", ").append(field.getName());
                    }
                }
                database.execSQL(sql.append(")").toString());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("mapped class not found: " + mapping, e);
            }
        }
        return database;
    }
}
