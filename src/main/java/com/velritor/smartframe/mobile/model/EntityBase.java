package com.velritor.smartframe.mobile.model;

/**
 * Base of the stored entities: DbUtils takes the int field named id as the table's
 * auto-increment key.
 */
public abstract class EntityBase {

    /**
     * Private with no accessors here. Only DbUtils reads and writes it.
     */
    private int id;
}
