/*
 * Checks whether a supplier may still quote on an inquiry bill and writes the verdict into a map
 * the caller supplies. The overloads without a supplier list take the suppliers tied to the
 * current user's business partner and pass them to the list versions. The quote check first picks
 * the supplier's latest-round entry, then tests the bill status, the entry's no-quote flag and the
 * deadline.
 */
package kd.scm.quo.common.ext.imp;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

public class DefaultQuoInquiryVerify implements IQuoInquiryVerify {

    @Override
    public void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill) {
        verifyQuote(returnMap, inquiryBill, BizPartnerUtil.getSupplierByUserOfBizPartner());
    }

    //获取最大分录
    public DynamicObject getQuoMaxEntry(DynamicObject inquiryBill) {
        List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();//当前供应商
        return getQuoMaxEntry(inquiryBill, supplierIds);
    }

    @Override
    public void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill, List<Long> supplierIds) {
        // The first failing check gives the message; with no entry the inquiry's end date is the deadline.
        String errorInfo = null;
        DynamicObject quoSupEntry = getQuoMaxEntry(inquiryBill, supplierIds);
        // An entry's own deadline wins over the bill's end date, and a null deadline skips the
        // date check.
        Date deadline = quoSupEntry == null ? inquiryBill.getDate("enddate") : quoSupEntry.getDate("deadline");
        if (!BizStatusEnum.ENROLMENT.getVal().equals(inquiryBill.getString("bizstatus"))) {
            errorInfo = ResManager.loadKDString("项目状态不在报价中,不能报价。", "DefaultQuoInquiryVerify_0", "scm-quo-common");
        } else if (quoSupEntry != null
                && SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(quoSupEntry.getString("supentrystatus"))) {
            errorInfo = ResManager.loadKDString("您已做不报价处理,不能报价。", "DefaultQuoInquiryVerify_1", "scm-quo-common");
        } else if (deadline != null && TimeServiceHelper.now().after(deadline)) {
            errorInfo = ResManager.loadKDString("报价截止日期已过,不能报价。", "DefaultQuoInquiryVerify_2", "scm-quo-common");
        }
        // Stored as the string "true" or "false", with a null message on success.
        returnMap.put("succed", String.valueOf(errorInfo == null));
        returnMap.put("message", errorInfo);
    }

    //获取供应商在最新轮次的分录，没有时为null
    public DynamicObject getQuoMaxEntry(DynamicObject inquiryBill, List<Long> supplierIds) {
        // Rounds are compared as integers, so round "10" beats round "9". A non-numeric round
        // throws NumberFormatException, and an empty supplier list gives null.
        return inquiryBill.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> supplierIds.contains(entry.getLong("supplier_id")))
                .max(Comparator.comparingInt(entry -> Integer.parseInt(entry.getString("entryturns"))))
                .orElse(null);
    }

}
