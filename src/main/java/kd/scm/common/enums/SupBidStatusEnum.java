/*
 * HAVEREFUSED holds code C; an entry with this code fails the bidding-hall join check.
 */
package kd.scm.common.enums;

/**
 * 竞价供应商分录状态
 */
public enum SupBidStatusEnum {
    HAVEREFUSED("C");

    private final String val;

    SupBidStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
