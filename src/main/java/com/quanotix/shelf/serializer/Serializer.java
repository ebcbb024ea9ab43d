package com.quanotix.shelf.serializer;

/**
 * Turns values into the form a Storage keeps. The locked serializers extend this type.
 */
public interface Serializer {

}
