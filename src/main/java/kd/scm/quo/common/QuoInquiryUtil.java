/*
 * Checks and records a supplier user's choice not to quote on a purchase inquiry, and runs the
 * pluggable quote check. verifyUnquote applies a chain of checks to the inquiry bill, using the
 * latest-turn supplier entry and a query of audited quote bills, and returns a map with succed and
 * message. confirmUnquote marks the user's supplier entries as not quoted, sets the rows of that
 * supplier's quote bills to status B, then saves the quote bills and the inquiry. The supplier
 * identity throughout is the list from BizPartnerUtil.getSupplierByUserOfBizPartner for the
 * current user. The verifyQuote overloads hand the work to the IQuoInquiryVerify extension point,
 * with DefaultQuoInquiryVerify as the default instance.
 */
package kd.scm.quo.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.quo.common.ext.imp.DefaultQuoInquiryVerify;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

public final class QuoInquiryUtil {
    private static Log log = LogFactory.getLog("QuoInquiryUtil");

    /**
     * 校验是否可以做不报价处理
     *
     * @param inquiryBill 询价单对象
     * @return 校验结果（succed、message）
     */
    public static Map<String, Object> verifyUnquote(DynamicObject inquiryBill) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("succed", "true");
        // Every later check is guarded by flag, so once one check fails the rest are skipped and
        // the first failure's message is the one returned.
        boolean flag = true;
        String errorInfo = null;

        // Reuses the default verifier's lookup of the supplier entry for the latest turn; null
        // means the current user has no such entry.
        DynamicObject quoSupEntry = getQuoMaxEntry(inquiryBill);

        if (quoSupEntry != null) {
            // 供应商分录
            String supEntryStatus = quoSupEntry.getString("supentrystatus");

            // A status of NOTQUOTEDPRICE is the one setUnquoteInfo writes, so this rejects a
            // second not-quote request.
            if (supEntryStatus.equals(SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal())) {
                flag = false;
                errorInfo = ResManager.loadKDString("您已做不报价处理,无需重复处理。", "QuoInquiryUtil_2", "scm-quo-common");
            }

            Date deadline = quoSupEntry.getDate("deadline");
            // The entry's own deadline is checked first; the bill-level enddate is checked again
            // further down.
            if (TimeServiceHelper.now().after(deadline)) {
                if (flag) {
                    flag = false;
                    errorInfo = ResManager.loadKDString("报价截止日期已过,不能做不报价处理。", "QuoInquiryUtil_0", "scm-quo-common");
                }
            }

        } else if (quoSupEntry == null) {
            if (flag) {
                // With no supplier entry, declining is allowed only in turn "1", where
                // confirmUnquote will create the entry; for example, turns "2" with no entry is
                // reported as past the deadline.
                if (!"1".equals(inquiryBill.getString("turns"))) {
                    flag = false;
                    errorInfo = ResManager.loadKDString("报价截止日期已过,不能做不报价处理。", "QuoInquiryUtil_0", "scm-quo-common");
                }
            }
        }

        // 之前报价过不给做不报价处理
        if (flag) {
            // Any audited quote bill from this user's suppliers in the current turn blocks
            // declining.
            if (hasQuotedInCurrTurns(inquiryBill)) {
                flag = false;
                errorInfo = ResManager.loadKDString("已有报价单,不能做不报价处理。", "QuoInquiryUtil_8", "scm-quo-common");
            }

        }

        Date endDate = inquiryBill.getDate("enddate");

        // Uses !before, so a current time exactly equal to enddate also fails.
        if (flag && !TimeServiceHelper.now().before(endDate)) {
            flag = false;
            errorInfo = ResManager.loadKDString("报价截止日期已过,不能做不报价处理。", "QuoInquiryUtil_0", "scm-quo-common");
        }

        String bizStatus = inquiryBill.getString("bizstatus");

        // The bill's business status must be ENROLMENT for declining to be allowed.
        if (flag && !bizStatus.equals(BizStatusEnum.ENROLMENT.getVal())) {
            flag = false;
            errorInfo = ResManager.loadKDString("项目状态不在报价中,不能做不报价处理。", "QuoInquiryUtil_1", "scm-quo-common");
        }

        // The result is stored as the string "true" or "false", and message stays null when every
        // check passes.
        returnMap.put("succed", String.valueOf(flag));
        returnMap.put("message", errorInfo);
        return returnMap;
    }

    /**
     * 当前轮次供应商是否已报价
     */
    public static boolean hasQuotedInCurrTurns(DynamicObject inquiryBill) {
        // The filters match quote bills with the same inquiry number and turn, audit status, a
        // supplier linked to the current user, and at least one material row with entrystatus "A".
        QFilter inquiryBillNofilter = new QFilter("inquiryno", QCP.equals,
                inquiryBill.getString("billno"));
        QFilter turnsFilter = new QFilter("turns", QCP.equals,
                inquiryBill.getString("turns"));
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
        QFilter entrystatusFilter = new QFilter("materialentry.entrystatus", QCP.equals, "A");
        QFilter supplierFilter = new QFilter("supplier", QCP.in, BizPartnerUtil.getSupplierByUserOfBizPartner());
        QFilter[] filters = new QFilter[]{inquiryBillNofilter, turnsFilter, statusFilter, supplierFilter, entrystatusFilter};

        // A one-element array lets the lambda set the result; any returned row makes it true.
        boolean[] flag = {false};
        // try-with-resources closes the DataSet once it has been iterated.
        try (DataSet ds = QueryServiceHelper.queryDataSet("QuoInquiryUtil", "quo_quote", "id,supplier,billno,billstatus", filters, "")) {
            ds.forEach(row -> {
                flag[0] = true;
            });
        }
        return flag[0];
    }

    /**
     * 询价报价--- (校验报价条件) 在报价前进行校验
     *
     * @param inquiryBill 报价信息
     * @return 返回校验后的信息
     */
    public static Map<String, Object> verifyQuote(DynamicObject inquiryBill) {
        // The map is filled only by the extension's verifyQuote, so its keys and values depend on
        // the implementation that runs.
        Map<String, Object> returnMap = new HashMap<>();
        DefaultQuoInquiryVerify plugin = new DefaultQuoInquiryVerify();
        PluginProxy<IQuoInquiryVerify> pluginProxy = PluginProxy
                .create(plugin, IQuoInquiryVerify.class, "SCM_QUO_INQUIRYQUOTE_VERIFY", null);
        pluginProxy.callReplaceIfPresent(quoVerify -> {
            quoVerify.verifyQuote(returnMap, inquiryBill);
            return null;
        });
        return returnMap;
    }


    /**
     * 询价报价--- (校验报价条件) 在报价前进行校验
     *
     * @param inquiryBill    采购询价单
     * @param supplierIds    供应商id集合
     * @return 返回校验后的信息
     */
    public static Map<String, Object> verifyQuote(DynamicObject inquiryBill, List<Long> supplierIds) {
        // Same as the single-argument form, but the given supplier ids are passed through to the
        // extension.
        Map<String, Object> returnMap = new HashMap<>();
        IQuoInquiryVerify plugin = new DefaultQuoInquiryVerify();
        PluginProxy<IQuoInquiryVerify> pluginProxy = PluginProxy
                .create(plugin, IQuoInquiryVerify.class, "SCM_QUO_INQUIRYQUOTE_VERIFY", null);
        pluginProxy.callReplaceIfPresent(quoVerify -> {
            quoVerify.verifyQuote(returnMap, inquiryBill, supplierIds);
            return null;
        });
        return returnMap;
    }

    /**
     * 判断供应商是否报价
     *
     * @param inquiryBill 报价信息
     * @return 返回是否报价
     */
    private static boolean checkSupplierQuo(DynamicObject inquiryBill) {
        DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        boolean isQuote = false;
        for (DynamicObject col : cols) {
            DynamicObject supplier = col.getDynamicObject("supplier");
            if (null == supplier) {
                continue;
            }
            Long id = (Long) supplier.getPkValue();
            if (supIdList.contains(id)) {
                if (null != col.getDate("quotedate")) {
                    isQuote = true;
                    break;
                }

            }
        }
        return isQuote;
    }

    /**
     * 获取当前轮次当前用户对应的供应商
     *
     * @param inquiryBill 采购询价单
     */
    public static DynamicObject getCurrUserQuoSupEntry(DynamicObject inquiryBill) {

        // Returns the first entry row whose supplier is linked to the current user, or null when
        // no row qualifies.
        DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : cols) {
            DynamicObject supplier = col.getDynamicObject("supplier");
            // Rows with no supplier, or that InquirySupParticipateUtils.isShowSelect rejects, are
            // never matched.
            if (supplier == null || !InquirySupParticipateUtils.isShowSelect(col)) {
                continue;
            }

            List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (supplierIds.contains(supplier.getLong("id"))) {
                return col;
            }
        }
        return null;
    }

    /**
     * 获取最新轮次中供应商
     *
     * @param inquiryBill 采购询价单
     */
    private static DynamicObject getQuoMaxEntry(DynamicObject inquiryBill) {
        // Delegates to DefaultQuoInquiryVerify so this class uses the same latest-turn selection
        // as the quote check.
        DefaultQuoInquiryVerify verify = new DefaultQuoInquiryVerify();
        return verify.getQuoMaxEntry(inquiryBill);
    }


    /**
     * 处理不报价
     *
     * @param inquiryBill 询价单
     */

    public static void confirmUnquote(DynamicObject inquiryBill) {
        // A null bill does nothing and saves nothing.
        if (inquiryBill != null) {

            List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            // Without a supplier linked to the user there is nothing to mark, so this is a
            // business error.
            if (supplierList.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("通过供应商用户找不到对应供应商。", "QuoInquiryUtil_9", "scm-quo-common"));
            }
            String supscope = inquiryBill.getString("supscope");
            DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");

            // 选中供应商不报价
            if ("2".equals(supscope)) {
                for (DynamicObject row : cols) {

                    if (InquirySupParticipateUtils.isShowSelect(row) && supplierList.contains(row.getLong("supplier_id"))) {
                        setUnquoteInfo(row);
                    }
                }
            } else {
                DynamicObject quoSupEntry = getCurrUserQuoSupEntry(inquiryBill);
                // When the user has no entry yet, one is added for the first linked supplier,
                // tagged with the current turn, given enddate as its deadline and an entry count
                // of "1".
                if (quoSupEntry == null) {
                    quoSupEntry = cols.addNew();
                    quoSupEntry.set("supplier", supplierList.get(0));
                    quoSupEntry.set("entryturns", inquiryBill.getString("turns"));
                    InquirySupParticipateUtils.setSupEntryDeadLine(quoSupEntry, inquiryBill.getDate("enddate"));
                    quoSupEntry.set("entrycount", "1");
                }

                setUnquoteInfo(quoSupEntry);
            }

            // These quote bills are matched by inquiry number and supplier only, not by turn.
            DynamicObject[] quoteBills = getQuoteBillByCurrSupAndBillno(inquiryBill.getString("billno"), supplierList);
            for (DynamicObject quoteBill : quoteBills) {
                DynamicObjectCollection materialentrys = quoteBill.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : materialentrys) {
                    // Each loaded material row of these quote bills gets status "B", which the
                    // comment calls the terminated state.
                    entry.set("entrystatus", "B"); //行状态设为终止状态
                }
            }

            SaveServiceHelper.save(quoteBills);

            List<String> inquiryBillNoList = new ArrayList<>();
            inquiryBillNoList.add(inquiryBill.getString("billno"));
            // The inquiry's quote result is recalculated before the save, so the saved bill
            // carries the new result together with the not-quote entries.
            InquiryUtil.updateInquiryQuoResult(new DynamicObject[]{inquiryBill}, inquiryBillNoList);
            SaveServiceHelper.save(new DynamicObject[]{inquiryBill});

        }
    }

    /**
     * 通过当前供应商和单号获取报价单
     *
     * @param billno       询价
     * @param supplierList 供应商list
     * @return 报价单集合
     */
    public static DynamicObject[] getQuoteBillByCurrSupAndBillno(String billno, List<Long> supplierList) {
        // An empty supplier list returns an empty array without running a query, so the save in
        // confirmUnquote then has nothing to write.
        if (!supplierList.isEmpty()) {
            QFilter inquirynoFilter = new QFilter("inquiryno", QCP.equals, billno); // 询价关联字段
            QFilter supplierFilter = new QFilter("supplier", QCP.in, supplierList);
            QFilter entrystatusFilter = new QFilter("materialentry.entrystatus", QCP.equals, "A");

            // Only the id, bill number and material row status are loaded, which is enough for
            // confirmUnquote to change row status and save.
            return BusinessDataServiceHelper.load("quo_quote", "id,billno,materialentry.entrystatus", new QFilter[]{inquirynoFilter, supplierFilter, entrystatusFilter});
        }

        return new DynamicObject[0];
    }

    /**
     * 设置不报价信息
     *
     * @param quoSupEntry 供应商分录
     */
    private static void setUnquoteInfo(DynamicObject quoSupEntry) {
        // Records who declined and when; verifyUnquote later reads supentrystatus to refuse a
        // repeat.
        quoSupEntry.set("quoter", RequestContext.get().getUserId());
        quoSupEntry.set("quotedate", TimeServiceHelper.now());
        quoSupEntry.set("supentrystatus", SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal());
        // 供应商参与项目状态
        InquirySupParticipateUtils.setSupProjectStatus(quoSupEntry, BizStatusEnum.CONFIRMED);
        // canshow is set to false on the declined entry at the same time its project status is set
        // to CONFIRMED.
        quoSupEntry.set("canshow", Boolean.FALSE);

    }
}
