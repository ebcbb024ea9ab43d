/*
 * Abstract base for locked serializers that keeps the constructor's alias for subclasses.
 */
package com.gartefen.lockedshelf.serializer;

public abstract class AbstractLockedSerializer implements LockedSerializer {

    protected String alias;

    public AbstractLockedSerializer(String alias) {
        this.alias = alias;
    }
}
