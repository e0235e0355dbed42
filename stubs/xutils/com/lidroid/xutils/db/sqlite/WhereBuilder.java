// Stand-in for xUtils 2 com.lidroid.xutils.db.sqlite.WhereBuilder: "column op value" terms joined by AND,
// each value a bound parameter.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    /** A null value gives IS NULL for "=" and IS NOT NULL for any other op. */
    public WhereBuilder and(String columnName, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        sql.append('"').append(columnName).append("\" ");
        if (value == null) {
            sql.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
        } else {
            sql.append(op).append(" ?");
            args.add(value);
        }
        return this;
    }

    /** The terms as SQL with '?' for the values; empty when there are none. */
    public String getSql() {
        return sql.toString();
    }

    /** The values in the order of the '?'s. */
    public List<Object> getArgs() {
        return args;
    }
}
