/*
 * Lets an extension replace the built-in quote checks: the inquiry test registers an
 * implementation under the point's name and expects its succed value to be returned by both
 * QuoInquiryUtil.verifyQuote overloads.
 */
package kd.sdk.scm.quo.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 询价报价前校验扩展点（SCM_QUO_INQUIRYQUOTE_VERIFY），结果写入 returnMap 的 succed、message
 */
public interface IQuoInquiryVerify {

    /**
     * Checks a single inquiry bill for the current user.
     */
    void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill);

    /**
     * Same check for the given supplier ids; the test expects the ids to reach the extension
     * unchanged.
     */
    void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill, List<Long> supplierIds);
}
