// Stand-in for xUtils 2 com.lidroid.xutils.db.sqlite.Selector: the rows of one entity class matching a where.
package com.lidroid.xutils.db.sqlite;

/**
 * Only where and and exist in this stub; the xUtils Selector also offers orderBy, limit and
 * offset.
 */
public class Selector {
    private final Class<?> entityType;
    private final WhereBuilder whereBuilder = new WhereBuilder();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }
}
