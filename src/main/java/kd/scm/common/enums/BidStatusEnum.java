/*
 * Maps ENROLMENT, DEADLINE and BEENEXAMINED to the one-letter codes stored in a bid bill's status
 * field.
 */
package kd.scm.common.enums;

/**
 * 竞价单状态
 */
public enum BidStatusEnum {
    ENROLMENT("A"),
    DEADLINE("B"),
    BEENEXAMINED("D");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
