package kd.scm.quo.common.ext.imp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.BizPartnerUtil;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

public class DefaultQuoInquiryVerify implements IQuoInquiryVerify {

    @Override
    public void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill) {
        // Resolves the supplier from the current user's business partner, then hands off to the
        // overload that takes an explicit supplier.
        verifyQuote(returnMap, inquiryBill, BizPartnerUtil.getSupplierByUserOfBizPartner());
    }

    //获取最大分录
    public DynamicObject getQuoMaxEntry(DynamicObject inquiryBill) {
        DynamicObject supplier = BizPartnerUtil.getSupplierByUserOfBizPartner();//当前供应商
        // Same per-call supplier lookup as verifyQuote.
        return getQuoMaxEntry(inquiryBill, supplier);
    }

}
