/*
 * Decides whether the current user's supplier may enter the bid hall of a bid bill, and returns a
 * map with "succed" set to "true" or "false" plus a localized "message". It finds the user's row
 * in supquoentry by matching the supplier on each row against the suppliers linked to the user's
 * business partner. Enrolment, qualification, deposit and bid status are then checked in that
 * order. Only a failed qualification returns at once; each other failure overwrites the previous
 * message.
 */
package kd.scm.quo.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 竞价大厅跳转逻辑工具类：判断是否报名、是否资审、是否缴纳保证金等<br>
 */
public class QuoBidBillUtil {

	/**
	 * 判断页面跳转可用性
	 * @param dyBidBill
	 * @return
	 */
	public static Map<String, Object> verifyJoinBidHall(DynamicObject dyBidBill) {
		Map<String, Object> returnMap = new HashMap<String, Object>();
		// Stored as a string, not a Boolean. Callers must compare against "true".
		returnMap.put("succed", "true");

		// Processing continues after this. An unenrolled user has no row, so the qualification and
		// deposit checks pass. If the bid status then matches, its message replaces the enrolment
		// message.
		if (!QuoBidBillUtil.checkUserIsEnroll(dyBidBill)) {
			returnMap.put("message", ResManager.loadKDString("\u60a8\u672a\u62a5\u540d\uff0c\u65e0\u6cd5\u8fdb\u5165\u7ade\u4ef7\u5927\u5385\u3002","QuoBidBillUtil_0", "scm-quo-common",new Object[0]));
			returnMap.put("succed", "false");
		}

		if (!QuoBidBillUtil.isQualify(dyBidBill)) {
			returnMap.put("message", ResManager.loadKDString("\u8d44\u5ba1\u672a\u901a\u8fc7\u65e0\u6cd5\u8fdb\u5165\u7ade\u4ef7\u5927\u5385\u3002","QuoBidBillUtil_1", "scm-quo-common",new Object[0]));
			returnMap.put("succed", "false");
			// A refused qualification is the only check that stops evaluation, so its message is
			// never overwritten.
			return returnMap;
		}

		if (!QuoBidBillUtil.checkIsRecDeposit(dyBidBill)) {
			returnMap.put("message", ResManager.loadKDString("\u5f88\u9057\u61be\uff0c\u672a\u7f34\u7eb3\u4fdd\u8bc1\u91d1\u65e0\u6cd5\u8fdb\u5165\u7ade\u4ef7\u5927\u5385\u3002","QuoBidBillUtil_2", "scm-quo-common",new Object[0]));
			returnMap.put("succed", "false");
		}

		// bidstatus must be non-null. Any of the three listed statuses blocks entry regardless of
		// the earlier results.
		String bidStatus = dyBidBill.getString("bidstatus");
		if(bidStatus.equals(BidStatusEnum.ENROLMENT.getVal())
				|| bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal()) || bidStatus.equals(BidStatusEnum.DEADLINE.getVal())){
			returnMap.put("message", ResManager.loadKDString("\u9879\u76ee\u72b6\u6001\u4e3a\u62a5\u540d\u4e2d\uff0c\u62a5\u540d\u622a\u6b62\u6216\u5df2\u8d44\u5ba1\u65f6\uff0c\u65e0\u6cd5\u8fdb\u5165\u7ade\u4ef7\u5927\u5385\u3002","QuoBidBillUtil_3", "scm-quo-common",new Object[0]));
			returnMap.put("succed", "false");
		}

		return returnMap;
	}

	/**
	 * 判断保证金纳入状态
	 * @param dyBidBill
	 * @return
	 */
	private static boolean checkIsRecDeposit(DynamicObject dyBidBill) {

		BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(dyBidBill.get("cashdeposit"));
		// compareTo ignores scale, so a deposit of 0.00 also counts as no deposit required.
		if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}

		DynamicObject currUserQuoSupEntry = QuoBidBillUtil.getCurrUserQuoSupEntry(dyBidBill.getDynamicObjectCollection("supquoentry"));
		// Payment is judged only by a non-null suppaydate. A user with no row passes this check.
		if (currUserQuoSupEntry != null) {
			Object suppaydate = currUserQuoSupEntry.get("suppaydate");
			if (suppaydate == null) {
				return false;
			}else{
				return true;
			}
		}
		return true;
	}

	/**
	 * 判断资审是否通过
	 * @param dyBidBill
	 * @return
	 */
	private static boolean isQualify(DynamicObject dyBidBill) {

		String checkType = dyBidBill.getString("checktype");
		// Check type "3" skips the qualification check entirely.
		if (checkType != null && "3".equals(checkType)) {
			return true;
		}

		DynamicObject currUserQuoSupEntry = QuoBidBillUtil.getCurrUserQuoSupEntry(dyBidBill.getDynamicObjectCollection("supquoentry"));
		if (currUserQuoSupEntry != null) {
			Object supEntryStatus = currUserQuoSupEntry.get("supentrystatus");
			// Only the refused status fails; any other or null status counts as qualified.
			if (supEntryStatus != null && supEntryStatus.equals(SupBidStatusEnum.HAVEREFUSED.getVal())) {
				return  false;
			}
		}
		return  true;
	}
	/**
	 * 验证用户是否已经报名
	 * 
	 * @param dyBidBill
	 * @return
	 */
	public static boolean checkUserIsEnroll(DynamicObject dyBidBill) {
		// 获取供应商报价信息
		DynamicObjectCollection cols = dyBidBill.getDynamicObjectCollection("supquoentry");
		DynamicObject currUserQuoSupEntry = QuoBidBillUtil.getCurrUserQuoSupEntry(cols);
		if (currUserQuoSupEntry == null) {
			return false;
		}
		return true;
	}

	/**
	 * 获取当前用户对应的供应商报价分录
	 * 
	 * @param objs
	 * @return
	 */
	public static DynamicObject getCurrUserQuoSupEntry(DynamicObjectCollection objs) {
		// Supplier ids tied to the current user's business partner. A null list means no row can
		// match.
		List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
		for (DynamicObject col : objs) {
			DynamicObject supEnroll = col.getDynamicObject("supenroll");
			DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
			if (entrysupplier != null && supEnroll != null && suppliers != null
					&& suppliers.contains(Long.parseLong(entrysupplier.getPkValue().toString()))) {
				return col;
			}
		}
        return null;
	}
}
