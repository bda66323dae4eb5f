/*
 * An entity known only by its id, which keys its attributes in the store.
 */
package com.apptimize;

public class Entity {
    final String id;

    public Entity(String id) {
        this.id = id;
    }
}
