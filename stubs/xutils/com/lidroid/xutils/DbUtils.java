// Stand-in for xUtils 2 com.lidroid.xutils.DbUtils: entities stored in SQLite (android.database.sqlite).
// A table is made from its class when first saved: @Table(name) or the class name with '.' -> '_';
// a column per non-static, non-transient field of a supported type, superclasses included; the key is
// the field named id or _id, automatic for int/long unless @NoAutoIncrement.
// Reads answer null while the table does not exist. Every value is a bound parameter.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public call does its work through run, which holds the instance lock so only one operation
 * reaches the shared database at a time, and which turns any other exception into a DbException.
 * table reflects a class once into a cached TableInfo holding its name, columns, key and whether
 * that key is automatic. exists remembers each table found in sqlite_master or made by insert, so
 * later calls skip the lookup. Statements quote table and column names and pass every value
 * through bind, which stores booleans and dates as integers; read turns each column back into a
 * value by its field's type.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();
    private static final List<Class<?>> INTEGER_TYPES = Arrays.asList(int.class, Integer.class, long.class,
            Long.class, short.class, Short.class, byte.class, Byte.class, boolean.class, Boolean.class,
            Date.class, java.sql.Date.class);

    private final SQLiteDatabase database;
    private final Set<String> existingTables = new HashSet<>();

    private DbUtils(DaoConfig config) {
        database = config.context.openOrCreateDatabase(config.dbName, 0, null);
        int oldVersion = database.getVersion();
        if (oldVersion != config.dbVersion) {
            // When the version changes and no listener is set, this stub keeps every table as it
            // is, unlike xUtils, which drops all tables of the database before it sets the new
            // version.
            if (oldVersion != 0 && config.dbUpgradeListener != null) {
                config.dbUpgradeListener.onUpgrade(this, oldVersion, config.dbVersion);
            }
            database.setVersion(config.dbVersion);
        }
    }

    /**
     * One instance per database name, shared by all threads (a database whose file is gone, or that is not
     * the context's file of that name, e.g. after the app's data moved, is opened anew).
     */
    public static synchronized DbUtils create(DaoConfig daoConfig) {
        DbUtils db = INSTANCES.get(daoConfig.dbName);
        if (db == null || !db.database.isOpen() || !new File(db.database.getPath()).exists()
                || !daoConfig.context.getDatabasePath(daoConfig.dbName).getPath().equals(db.database.getPath())) {
            if (db != null) db.database.close();
            db = new DbUtils(daoConfig);
            INSTANCES.put(daoConfig.dbName, db);
        }
        return db;
    }

    public <T> List<T> findAll(Selector selector) throws DbException {
        // Only the selector's entity type and where clause reach the query here, unlike xUtils,
        // which also applies the selector's order by, limit and offset.
        return run(() -> query(selector.getEntityType(), selector.getWhereBuilder(), ""));
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return run(() -> query(entityType, null, ""));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        return run(() -> first(query(selector.getEntityType(), selector.getWhereBuilder(), " LIMIT 1")));
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        return run(() -> first(query(entityType, WhereBuilder.b(table(entityType).id.getName(), "=", idValue), " LIMIT 1")));
    }

    /** Inserts the entity (making its table if needed); an automatic id is written back into it. */
    public void save(Object entity) throws DbException {
        run(() -> insert(entity));
    }

    /** Saves each entity in one transaction; nothing for null or an empty list. */
    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        run(() -> {
            database.beginTransaction();
            try {
                for (Object entity : entities) {
                    insert(entity);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return null;
        });
    }

    /** Writes every column of the row with the entity's id. */
    public void update(Object entity) throws DbException {
        run(() -> update1(entity));
    }

    public void updateAll(List<?> entities) throws DbException {
        // Unlike xUtils, which returns at once for a null list and runs the updates in one
        // transaction, this stub runs each update on its own with no transaction, and a null list
        // ends in a DbException.
        run(() -> {
            for (Object entity : entities) {
                update1(entity);
            }
            return null;
        });
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        run(() -> {
            TableInfo table = table(entityType);
            if (exists(table)) {
                execute("DELETE FROM \"" + table.name + "\"" + where(whereBuilder), args(whereBuilder), false);
            }
            return null;
        });
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    private interface Op<R> {
        R run() throws Exception;
    }

    // One operation at a time on the shared database; any failure becomes a DbException.
    private synchronized <R> R run(Op<R> op) throws DbException {
        try {
            return op.run();
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Class<?> type, WhereBuilder whereBuilder, String limit) throws Exception {
        TableInfo table = table(type);
        if (!exists(table)) {
            return null;
        }
        List<Object> args = args(whereBuilder);
        String sql = "SELECT * FROM \"" + table.name + "\"" + where(whereBuilder) + limit;
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = database.rawQueryWithFactory((db, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null)) {
            while (cursor.moveToNext()) {
                Object entity = constructor.newInstance();
                for (Field field : table.columns) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0) {
                        read(cursor, index, field, entity);
                    }
                }
                list.add((T) entity);
            }
        }
        return list;
    }

    private static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private Object insert(Object entity) throws Exception {
        TableInfo table = table(entity.getClass());
        if (!exists(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(table.name).append("\" (");
            for (Field field : table.columns) {
                sql.append('"').append(field.getName()).append("\" ").append(columnType(field.getType()));
                if (field == table.id) {
                    sql.append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
                sql.append(", ");
            }
            sql.setLength(sql.length() - 2);
            database.execSQL(sql.append(')').toString());
            existingTables.add(table.name);
        }
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field field : table.columns) {
            if (field != table.id || !table.autoId) {
                names.append(names.length() > 0 ? ", \"" : "\"").append(field.getName()).append('"');
                marks.append(marks.length() > 0 ? ", ?" : "?");
                args.add(field.get(entity));
            }
        }
        long rowId = execute("INSERT INTO \"" + table.name + "\" (" + names + ") VALUES (" + marks + ")", args, true);
        // xUtils writes a new id back only in saveBindingId, but in this stub save and saveAll
        // also set it on the entity, as an int for an int or Integer key.
        if (table.autoId) {
            Class<?> idType = table.id.getType();
            table.id.set(entity, idType == int.class || idType == Integer.class ? (Object) (int) rowId : (Object) rowId);
        }
        return null;
    }

    private Object update1(Object entity) throws Exception {
        TableInfo table = table(entity.getClass());
        if (!exists(table)) {
            return null;
        }
        StringBuilder sets = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field field : table.columns) {
            if (field != table.id) {
                sets.append(sets.length() > 0 ? ", \"" : "\"").append(field.getName()).append("\" = ?");
                args.add(field.get(entity));
            }
        }
        args.add(table.id.get(entity));
        execute("UPDATE \"" + table.name + "\" SET " + sets + " WHERE \"" + table.id.getName() + "\" = ?", args, false);
        return null;
    }

    private long execute(String sql, List<Object> args, boolean insert) {
        try (SQLiteStatement statement = database.compileStatement(sql)) {
            bind(statement, args);
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        }
    }

    private boolean exists(TableInfo table) {
        if (existingTables.contains(table.name)) {
            return true;
        }
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table.name})) {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                existingTables.add(table.name);
                return true;
            }
        }
        return false;
    }

    private static String where(WhereBuilder whereBuilder) {
        return whereBuilder == null || whereBuilder.getSql().isEmpty() ? "" : " WHERE " + whereBuilder.getSql();
    }

    private static List<Object> args(WhereBuilder whereBuilder) {
        return whereBuilder == null ? Collections.emptyList() : whereBuilder.getArgs();
    }

    private static void bind(SQLiteProgram program, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Object value = args.get(i);
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof Date) {
                program.bindLong(i + 1, ((Date) value).getTime());
            } else if (value instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) value);
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }

    private static void read(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
        Class<?> type = field.getType();
        Object value;
        if (cursor.isNull(index)) {
            if (type.isPrimitive()) {
                return;
            }
            value = null;
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(index);
        } else if (type == byte[].class) {
            value = cursor.getBlob(index);
        } else if (type == java.sql.Date.class) {
            value = new java.sql.Date(cursor.getLong(index));
        } else if (type == Date.class) {
            value = new Date(cursor.getLong(index));
        } else {
            value = cursor.getString(index);
        }
        field.set(entity, value);
    }

    // The SQL type of a field type, or null for a type that is no column.
    private static String columnType(Class<?> type) {
        if (INTEGER_TYPES.contains(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return type == String.class ? "TEXT" : null;
    }

    private static final class TableInfo {
        String name;
        Field id;
        boolean autoId;
        final List<Field> columns = new ArrayList<>();
    }

    private static TableInfo table(Class<?> type) throws DbException {
        synchronized (TABLES) {
            TableInfo table = TABLES.get(type);
            if (table != null) {
                return table;
            }
            table = new TableInfo();
            Table annotation = type.getAnnotation(Table.class);
            table.name = annotation != null && !annotation.name().isEmpty() ? annotation.name() : type.getName().replace('.', '_');
            Set<String> names = new HashSet<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Transient.class) || columnType(field.getType()) == null
                            || !names.add(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    table.columns.add(field);
                    if (table.id == null && (field.getName().equals("id") || field.getName().equals("_id"))) {
                        table.id = field;
                    }
                }
            }
            if (table.id == null) {
                throw new DbException("field 'id' not found in " + type.getName());
            }
            Class<?> idType = table.id.getType();
            table.autoId = !table.id.isAnnotationPresent(NoAutoIncrement.class) && (idType == int.class
                    || idType == Integer.class || idType == long.class || idType == Long.class);
            TABLES.put(type, table);
            return table;
        }
    }

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The database file name, as given to Context.openOrCreateDatabase. */
        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
        }
    }

    /** Called instead of any schema change when an existing database has another version. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }
}
