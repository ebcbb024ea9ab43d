/*
 * Marker type that puts locked serializers under the Serializer interface.
 */
package com.gartefen.lockedshelf.serializer;

import com.quanotix.shelf.serializer.Serializer;

public interface LockedSerializer extends Serializer {

}
