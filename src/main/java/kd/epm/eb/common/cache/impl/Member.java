/*
 * Immutable value holding only a member id.
 */
package kd.epm.eb.common.cache.impl;

public class Member {
    private final Long id;

    public Member(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
