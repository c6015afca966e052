/*
 * Maps ENROLMENT and END, which setSupProStatus writes, and CONFIRMED to one-letter codes.
 */
package kd.scm.common.enums;

/**
 * 询价项目状态
 */
public enum BizStatusEnum {
    ENROLMENT("A"),
    END("B"),
    CONFIRMED("C");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
