/*
 * Immutable value holding only a model id.
 */
package kd.epm.eb.common.cache.impl;

public class Model {
    private final Long id;

    public Model(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
