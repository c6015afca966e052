/*
 * Marks supplier entries of inquiry bills as quoted when an audited, still active quote exists for
 * the same inquiry number, turn and supplier. It runs one query for all given bill numbers and
 * then matches entries in memory, so the bills must be loaded with their entries and saved
 * afterwards by the caller.
 */
package kd.scm.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;

/**
 * 询价单公共方法
 */
public class InquiryUtil {

    /**
     * 按已审核的有效报价单更新询价单的报价结果（只改传入的对象，不保存）
     *
     * @param inquiryBills 询价单
     * @param billNos 询价单号
     */
    public static void updateInquiryQuoResult(DynamicObject[] inquiryBills, List<String> billNos) {
        // Keeps audited quotes that have at least one material line with status A; the line filter
        // can return a quote once per matching line.
        QFilter filter = new QFilter("inquiryno", QCP.in, billNos)
                .and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal())
                .and("materialentry.entrystatus", QCP.equals, "A");
        // 询价单号、轮次、供应商
        Set<String> quoted = new HashSet<>();
        // The set removes the duplicates that the line filter produces.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("InquiryUtil", "quo_quote", "inquiryno,turns,supplier",
                new QFilter[] {filter}, null)) {
            // The key joins bill number, turn and supplier with "|", and entries are later matched
            // with the same layout, so both sides must build it alike.
            dataSet.forEach(row -> quoted.add(row.getString("inquiryno") + "|" + row.getString("turns") + "|"
                    + row.getString("supplier")));
        }
        // Bills whose numbers are missing from billNos find no quotes and keep their entries as
        // they are.
        for (DynamicObject inquiryBill : inquiryBills) {
            String turns = inquiryBill.getString("turns");
            // Only entries of the bill's current turn change. Example: bill INQ-1 in turn 2 with
            // an audited quote from supplier 5 turns supplier 5's turn-2 entry to B, while its
            // turn-1 entry and any entry already marked F stay.
            for (DynamicObject entry : inquiryBill.getDynamicObjectCollection("entryentity")) {
                // A not-quoted mark stays.
                if (StringUtils.equals(turns, entry.getString("entryturns"))
                        && quoted.contains(inquiryBill.getString("billno") + "|" + turns + "|" + entry.getString("supplier_id"))
                        && !SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(entry.getString("supentrystatus"))) {
                    entry.set("supentrystatus", SupInquiryStatusEnum.QUOTEDPRICE.getVal());
                }
            }
        }
    }
}
