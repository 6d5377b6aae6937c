package com.mividex.core.api.model;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * All the data objects should extend this class, it is the parent of all objects for ease management.
 */
public abstract class BaseEntity implements Serializable, Cloneable {

    /**
     * General serial version uid
     */
    private static final long serialVersionUID = 4243329623573859700L;

    /**
     * All the data objects should implement this method and return preferences' corresponding ContentValues.
     *
     * @return basic object's ContentValues object.
     */
    public abstract ContentValues getDbContentValues();
}
