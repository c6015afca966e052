/*
 * QUOTEDPRICE is written by InquiryUtil, which never overwrites an entry already holding
 * NOTQUOTEDPRICE.
 */
package kd.scm.common.enums;

/**
 * 询价供应商分录状态
 */
public enum SupInquiryStatusEnum {
    QUOTEDPRICE("B"),
    PARTICALADOPTION("D"),
    NOTQUOTEDPRICE("F");

    private final String val;

    SupInquiryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
