/*
 * Reads and writes a supplier entry's visibility, deadline and project status. setSupProStatus
 * chooses a project status for a list row from the supplier's own status or, failing that, from
 * the deadline.
 */
package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 询价供应商参与相关方法
 */
public class InquirySupParticipateUtils {

    /**
     * 供应商分录是否对供应商显示
     */
    public static boolean isShowSelect(DynamicObject supEntry) {
        // getBoolean on canshow; entries with false are skipped when the current user's own entry
        // is looked up.
        return supEntry.getBoolean("canshow");
    }

    /**
     * 设置供应商分录的报价截止时间
     */
    public static void setSupEntryDeadLine(DynamicObject supEntry, Date deadline) {
        supEntry.set("deadline", deadline);
    }

    /**
     * 设置供应商参与项目状态
     */
    public static void setSupProjectStatus(DynamicObject supEntry, BizStatusEnum status) {
        supEntry.set("supplierbizstatus", status.getVal());
    }

    /**
     * 设置供应商参与项目状态：有供应商自己的状态时取之，否则截止前为报价中，截止后为已结束
     *
     * @param row 数据行
     * @param deadline 报价截止时间
     * @param field 写入的字段
     * @param supplierbizstatus 供应商参与项目状态
     */
    public static void setSupProStatus(DynamicObject row, Date deadline, String field, String supplierbizstatus) {
        // Any non-empty supplier status is copied as it stands, even when the deadline has passed.
        if (StringUtils.isNotEmpty(supplierbizstatus)) {
            row.set(field, supplierbizstatus);
        } else if (deadline == null || !deadline.before(TimeServiceHelper.now())) {
            row.set(field, BizStatusEnum.ENROLMENT.getVal());
        } else {
            row.set(field, BizStatusEnum.END.getVal());
        }
    }
}
