/*
 * Resolves the request's current user to supplier ids in two queries: first the business-partner
 * ids linked to the user in bos_bizpartneruser, then the ids of bd_supplier rows whose bizpartner
 * is among them. The only state is the user id read from RequestContext, so that must be set
 * before calling.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴相关方法
 */
public class BizPartnerUtil {

    /**
     * 获取当前用户作为商务伙伴用户所对应的供应商id
     *
     * @return 供应商id集合，没有时为空集合
     */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> bizPartnerIds = new ArrayList<>();
        // Compares against the user id stored in the request context, not one passed in.
        QFilter userFilter = new QFilter("user", QCP.equals, RequestContext.get().getUserId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUtil", "bos_bizpartneruser", "bizpartner",
                new QFilter[] {userFilter}, null)) {
            // Values are read as strings and parsed, so a non-numeric value throws
            // NumberFormatException; try-with-resources closes each DataSet even when that
            // happens.
            dataSet.forEach(row -> bizPartnerIds.add(Long.valueOf(row.getString("bizpartner"))));
        }
        List<Long> supplierIds = new ArrayList<>();
        // Example: user 1001 has partner 2001, so the second query returns the id of every
        // supplier whose bizpartner is 2001.
        QFilter bizPartnerFilter = new QFilter("bizpartner", QCP.in, bizPartnerIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BizPartnerUtil", "bd_supplier", "id",
                new QFilter[] {bizPartnerFilter}, null)) {
            dataSet.forEach(row -> supplierIds.add(Long.valueOf(row.getString("id"))));
        }
        return supplierIds;
    }
}
