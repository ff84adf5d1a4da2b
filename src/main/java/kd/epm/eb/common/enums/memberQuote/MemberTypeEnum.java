/*
 * Kinds of referenced object; MemberQuoteDao stores the name in membertype and defaults to MEMBER.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 被引用对象的类型
 */
public enum MemberTypeEnum {
    DATASET, DIMENSION, MEMBER
}
