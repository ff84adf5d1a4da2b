/*
 * Kinds of source that hold member references; MemberQuoteDao stores the constant name in
 * resourcetype.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * 引用来源
 */
public enum MemberQuoteResourceEnum {
    IntegrationScheme, IntegrationOut
}
