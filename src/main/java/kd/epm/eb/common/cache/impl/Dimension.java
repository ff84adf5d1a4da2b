/*
 * Dimension holding its members by number; only classes in this package can add members.
 */
package kd.epm.eb.common.cache.impl;

import java.util.HashMap;
import java.util.Map;

public class Dimension {
    private final Long id;
    // 成员编码 -> 成员
    private final Map<String, Member> members = new HashMap<>(16);

    public Dimension(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Member getMember(String number) {
        // An unknown number returns null.
        return members.get(number);
    }

    /**
     * A repeated number replaces the earlier member.
     */
    void addMember(String number, Member member) {
        members.put(number, member);
    }
}
