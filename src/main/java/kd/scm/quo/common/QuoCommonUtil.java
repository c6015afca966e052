/*
 * Fills per-user status columns on bid-bill and inquiry list rows, then sorts those rows into
 * caller-supplied id sets for the "my quotes" tabs. setBidbillStatus and setInquiryStatus each
 * collect the row ids, query the bill's supplier entries limited to the current user's suppliers,
 * and keep the results in a map keyed by the bill id as a string. They then write supplierstatus
 * onto each row; the inquiry path also writes supplierprostatus, turns and enddate, using
 * getTurnsInfo for the first-round deadline. getBidMyStatusIds and getInqMyStatusIds only read
 * those written fields, so they give meaningful results only after the matching setter has run.
 * isCashdeposit and getAutoFillNoMap are standalone per-bill checks.
 */
package kd.scm.quo.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;

/**
 * 寻源公共模块和主模块共用的方法
 */
public class QuoCommonUtil {

    /**
     * 根据报价情况设置供应商状态
     * 
     * @param rows 寻源询报价单行数据
     */
    public static void setBidbillStatus(DynamicObjectCollection rows) {
        // Maps the bill id string to the entry status. Rows arrive sorted by supentrystatus
        // descending and put overwrites, so the last, lowest status wins: entries "D" then "B" on
        // one bill leave "B".
        Map<String, String> myStatus = new HashMap<>();
        // Both filters restrict the query to the current user's business-partner suppliers, so
        // bills where the user has no entry are missing from myStatus.
        List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            billIds.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("id", "in", billIds)
                .and("supquoentry.entrysupplier", "in", supplierIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QuoBidListDataProvider",
                "quo_bidbill",
                "id,cashdeposit,checktype,supquoentry.supentrystatus,supquoentry.supenroll,supquoentry.suppaydate,quoentry.id",
                new QFilter[] {filter}, "supquoentry.supentrystatus desc")) {
            dataSet.forEach(row -> myStatus.put(row.getString("id"), row.getString("supquoentry.supentrystatus")));
        }
        for (DynamicObject row : rows) {
            String status = myStatus.get(row.getString("id"));
            String bidStatus = row.getString("bidstatus");
            // A non-blank entry status is copied as is. Otherwise the status is derived from the
            // bill's own bid status and enrolment date.
            if (status != null && !status.trim().equals("")) {
                row.set("supplierstatus", status);
            } else {
                // During enrolment the status is Y until the enrolment date passes, and also when
                // there is no date. For example, an enrolldate of yesterday gives Z. Every other
                // bid status gives Z.
                if (bidStatus.equals(BidStatusEnum.ENROLMENT.getVal())) {
                    Date enrolldate = row.getDate("enrolldate");
                    if (enrolldate != null && enrolldate.before(TimeServiceHelper.now())) {
                        row.set("supplierstatus", "Z");
                    } else {
                        row.set("supplierstatus", "Y");
                    }
                } else {
                    row.set("supplierstatus", "Z");
                }
            }
        }
    }

    /**
     * Returns false only when an entry enrolled by the current user has no suppaydate. Entries by
     * other users are ignored, and an empty collection returns true. Ids are compared as strings.
     */
    public static boolean isCashdeposit(DynamicObject obj) {
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("supquoentry");
        for (DynamicObject col : cols) {
            DynamicObject supEnroll = col.getDynamicObject("supenroll");
            if (supEnroll != null && supEnroll.getPkValue().toString()
                    .equals(String.valueOf(RequestContext.get().getUserId()))) {
                Object suppaydate = col.get("suppaydate");
                if (suppaydate == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取我的报价要筛选的id
     * 
     * @param rows 数据库行集合
     * @param enrolledIds 待报价参数
     * @param pendingIds 待开标
     * @param closedIds 已开标
     */
    public static void getBidMyStatusIds(DynamicObjectCollection rows, Set<Long> enrolledIds,
            Set<Long> pendingIds, Set<Long> closedIds) {
        // A null or empty rows argument leaves the sets untouched. The sets are added to and never
        // cleared, and because of the else-if chain each row lands in at most one set.
        if (rows != null && rows.size() > 0) {
            for (DynamicObject row : rows) {
                String bidStatus = row.getString("bidstatus");
                String supStatus = row.getString("supplierstatus");
                // Bid status A with supplier Y counts as awaiting quote. C with B or D counts as
                // pending opening. E with F counts as opened.
                if (StringUtils.equals(bidStatus, "A") && StringUtils.equals(supStatus, "Y")) {
                    enrolledIds.add(row.getLong("id"));
                } else if (StringUtils.equals(bidStatus, "C")
                        && (StringUtils.equals(supStatus, "B") || StringUtils.equals(supStatus, "D"))) {
                    // 注：报价状态为D时也算进待开标
                    pendingIds.add(row.getLong("id"));
                } else if (StringUtils.equals(bidStatus, "E") && StringUtils.equals(supStatus, "F")) {
                    closedIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * 设置询报价单列表的供应商扩展信息
     * 
     * @param rows 询价单行数据
     */
    public static void setInquiryStatus(DynamicObjectCollection rows) {
        // The same supplier restriction as in the bid path applies, so only the user's own
        // supplier entries are read.
        List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            billIds.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("id", "in", billIds)
                .and("entryentity.supplier", "in", supplierIds);
        // Maps the bill id string to a map of that supplier entry's fields. The first row seen per
        // bill supplies every field, and with deadline descending order that is the entry with the
        // latest deadline.
        Map<String, Map<String, Object>> supplierInfoMap = new HashMap<>(billIds.size());
        Map<String, Date> turnsLogMap = null;
        List<String> supstatus = new ArrayList<>();
        supstatus.add("C");
        supstatus.add("D");
        supstatus.add("E");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QuoInquiryListDataProvider",
                "quo_inquiry",
                "id,entryentity.supplier,entryentity.supentrystatus,entryentity.entryturns,entryentity.entrycount,entryentity.deadline,entryentity.supplierbizstatus",
                new QFilter[] {filter}, "entryentity.deadline desc")) {
            dataSet.forEach(row -> {
                Map<String, Object> infoMap = supplierInfoMap.get(row.getString("id"));
                String supentrystatus = row.getString("entryentity.supentrystatus");
                if (infoMap == null) {
                    infoMap = new HashMap<>();
                    infoMap.put("supplierbizstatus", row.getString("entryentity.supplierbizstatus"));
                    infoMap.put("entrycount", row.getString("entryentity.entrycount"));
                    infoMap.put("deadline", row.getDate("entryentity.deadline"));
                    infoMap.put("supentrystatus", supentrystatus);
                    infoMap.put("supplierId", row.getString("entryentity.supplier"));
                    supplierInfoMap.put(row.getString("id"), infoMap);
                }
                // Later rows for the same bill overwrite only supentrystatus, and only with C, D
                // or E. The last such row in deadline order wins over the first row's status.
                if (supstatus.contains(supentrystatus)) {
                    if (infoMap != null) {
                        infoMap.put("supentrystatus", supentrystatus);
                    }
                }
            });
        }
        // A separate query is needed because the first-round deadline lives in the log entries,
        // not in the supplier entries.
        turnsLogMap = getTurnsInfo(billIds);
        for (DynamicObject row : rows) {
            setSupplierExtendInfo(supplierInfoMap, turnsLogMap, row);
        }
    }

    /**
     * 获取第一轮的报价截止时间
     * 
     * @param billIds 询价单id集合
     * @return 单据id到第一轮截止时间的映射
     */
    private static Map<String, Date> getTurnsInfo(List<Long> billIds) {
        Map<String, Date> turnsLogMap = new HashMap<>(billIds.size());
        // Only log rows for turn "1" are read. If a bill has several, the last one returned
        // overwrites the earlier ones.
        QFilter filter = new QFilter("id", "in", billIds)
                .and("entrylog.turns_log", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QuoInquiryListDataProvider",
                "quo_inquiry", "id,entrylog.logdeadline", new QFilter[] {filter}, null)) {
            dataSet.forEach(row -> turnsLogMap.put(row.getString("id"), row.getDate("entrylog.logdeadline")));
        }
        return turnsLogMap;
    }

    /**
     * 供应商参与状态的设置
     * 
     * @param supplierInfoMap 供应商扩展map
     * @param turnsLogMap 第一轮截止时间map
     * @param row 数据库行
     */
    private static void setSupplierExtendInfo(Map<String, Map<String, Object>> supplierInfoMap,
            Map<String, Date> turnsLogMap, DynamicObject row) {
        Map<String, Object> supplierInfo = supplierInfoMap.get(row.getString("id"));
        // The first two values are the names of the row fields that setInquirySupplierProStatus
        // writes to, not status values. bizstatus carries the bill's own status.
        Map<String, String> paramMap = new HashMap<>(3);
        paramMap.put("supplierProStatus", "supplierprostatus");
        paramMap.put("supplierstatus", "supplierstatus");
        paramMap.put("bizstatus", row.getString("bizstatus"));
        // With no entry for the user's supplier, status and supplierbizstatus stay absent from
        // paramMap. The supplier status is then decided by bizstatus and the deadline alone.
        if (supplierInfo == null || supplierInfo.get("supplierId") == null) {
            Date date = null;
            // The first-round deadline is preferred and also replaces the row's enddate. If there
            // is none, the row's existing enddate is used.
            if (turnsLogMap != null && turnsLogMap.size() > 0 && turnsLogMap.get(row.getString("id")) != null) {
                date = turnsLogMap.get(row.getString("id"));
                row.set("enddate", date);
            } else {
                date = row.getDate("enddate");
            }
            setInquirySupplierProStatus(paramMap, date, row);
            // When the row is past the first turn, the earlier result is overridden with partial
            // adoption and Z. A bill status of END then overrides supplierprostatus again. turns
            // is always reset to "1" on this path.
            if (!"1".equals(row.getString("turns"))) {
                row.set("supplierprostatus", SupInquiryStatusEnum.PARTICALADOPTION.getVal());
                row.set("supplierstatus", "Z");
            }
            if (BizStatusEnum.END.getVal().equals(row.getString("bizstatus"))) {
                row.set("supplierprostatus", BizStatusEnum.END.getVal());
            }
            row.set("turns", "1");
        } else {
            // With an entry present, the entry's own statuses and deadline drive the result.
            String supplierbizstatus = (String) supplierInfo.get("supplierbizstatus");
            String status = (String) supplierInfo.get("supentrystatus");
            paramMap.put("supplierbizstatus", supplierbizstatus);
            paramMap.put("status", status);
            Date deadLine = (Date) supplierInfo.get("deadline");
            setInquirySupplierProStatus(paramMap, deadLine, row);
            // turns falls back to "1" when entrycount is blank. enddate is replaced only when the
            // entry has a deadline, otherwise the row keeps its own.
            row.set("turns", StringUtils.isBlank(supplierInfo.get("entrycount")) ? "1" : supplierInfo.get("entrycount"));
            if (deadLine != null) {
                row.set("enddate", deadLine);
            }
        }
    }

    /**
     * 询价供应商参与状态
     * 
     * @param paramMap 参数map
     * @param deadLine 报价截止日期
     * @param row 数据行
     */
    public static void setInquirySupplierProStatus(Map<String, String> paramMap, Date deadLine, DynamicObject row) {
        // A null paramMap leaves the row unchanged. The participation status is delegated to
        // InquirySupParticipateUtils, using the field name taken from paramMap.
        if (paramMap != null) {
            String supplierbizstatus = paramMap.get("supplierbizstatus");
            String bizstatus = paramMap.get("bizstatus");
            String status = paramMap.get("status");
            String supplierProStatus = paramMap.get("supplierProStatus");
            String supplierstatus = paramMap.get("supplierstatus");
            InquirySupParticipateUtils.setSupProStatus(row, deadLine, supplierProStatus, supplierbizstatus);
            // A non-blank entry status wins. Otherwise, with bill status A, the result is Y unless
            // the deadline has passed, and a missing deadline also gives Y. For example, a
            // deadline of tomorrow gives Y and yesterday gives Z. Any other bill status gives Z.
            if (status != null && !status.trim().equals("")) {
                row.set(supplierstatus, status);
            } else if ("A".equals(bizstatus)) {
                if (deadLine != null && deadLine.before(TimeServiceHelper.now())) {
                    row.set(supplierstatus, "Z");
                } else {
                    row.set(supplierstatus, "Y");
                }
            } else {
                row.set(supplierstatus, "Z");
            }
        }
    }

    /**
     * 获取我的报价询价逻辑条件
     * 
     * @param rows 数据库行集合
     * @param enrolledIds 待报价参数
     * @param pendingIds 待开标
     * @param closedIds 已开标
     */
    public static void getInqMyStatusIds(DynamicObjectCollection rows, Set<Long> enrolledIds,
            Set<Long> pendingIds, Set<Long> closedIds) {
        // Reads the three fields written by setInquiryStatus. As in the bid variant, each row goes
        // into at most one set, and the sets are only added to.
        if (rows != null && rows.size() > 0) {
            for (DynamicObject row : rows) {
                String bizStatus = row.getString("bizstatus");
                String supplierProStatus = row.getString("supplierprostatus");
                String supStatus = row.getString("supplierstatus");
                // A/Y/A means awaiting quote and B/B/B means pending. Bill status C with supplier
                // C or D counts as closed, whatever the participation status is.
                if (StringUtils.equals(bizStatus, "A") && StringUtils.equals(supStatus, "Y")
                        && StringUtils.equals(supplierProStatus, "A")) {
                    enrolledIds.add(row.getLong("id"));
                } else if (StringUtils.equals(bizStatus, "B") && StringUtils.equals(supStatus, "B")
                        && StringUtils.equals(supplierProStatus, "B")) {
                    pendingIds.add(row.getLong("id"));
                } else if (StringUtils.equals(bizStatus, "C")
                        && (StringUtils.equals(supStatus, "C") || StringUtils.equals(supStatus, "D"))) {
                    closedIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * 获取是否自动填入
     * 
     * @param autoBillNoMap 单据编号到自动填入标识的映射
     * @param bill 单据
     */
    public static void getAutoFillNoMap(Map<String, String> autoBillNoMap, DynamicObject bill) {
        // A null map or bill adds nothing.
        if (autoBillNoMap == null || bill == null) {
            return;
        }
        // Auto-fill bills map to "1". Other bills map to "0" only when some material entry's
        // newestturns equals the bill's current turns. If no entry matches, no key is added for
        // that bill number.
        if (bill.getBoolean("isautofillprice")) {
            autoBillNoMap.put(bill.getString("billno"), "1");
        } else {
            DynamicObjectCollection materialentry = bill.getDynamicObjectCollection("materialentry");
            String turns = bill.getString("turns");
            DynamicObject dynamicObject = materialentry.stream()
                    .filter(info -> StringUtils.equals(turns, info.getString("newestturns"))).findAny().orElse(null);
            if (dynamicObject != null) {
                autoBillNoMap.put(bill.getString("billno"), "0");
            }

        }

    }

}
