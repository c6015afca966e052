/*
 * Tests the bid-bill side of QuoBidBillUtil and QuoCommonUtil: the checks for joining the bidding
 * hall, the supplier status shown in the bid list, deposit payment, and how list rows are split
 * into status sets. Each test creates a fresh supplier user through newSupplierUser, which becomes
 * the current user for the bills it builds.
 */
package kd.scm;

import static kd.scm.TestData.days;
import static kd.scm.TestData.load;
import static kd.scm.TestData.newSupplierUser;
import static kd.scm.TestData.obj;
import static kd.scm.TestData.rows;
import static kd.scm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.quo.common.QuoBidBillUtil;
import kd.scm.quo.common.QuoCommonUtil;

class QuoBidTest {

    /** A bid bill with one supplier entry: supplier, enrolled, entry status, pay date. */
    private static DynamicObject bidBill(String bidStatus, String deposit, Long supplier, boolean enrolled,
            String supEntryStatus, Date payDate) {
        // An enrolled entry stores the current user id in supenroll, and one that is not enrolled
        // stores null.
        return save("quo_bidbill", "bidstatus", bidStatus, "cashdeposit", new BigDecimal(deposit),
                "supquoentry", rows(obj("supquoentry", "entrysupplier", supplier,
                        "supenroll", enrolled ? RequestContext.get().getUserId() : null,
                        "supentrystatus", supEntryStatus, "suppaydate", payDate)));
    }

    /**
     * Reloads the bill first, so the check reads the saved entry rows.
     */
    private static Map<String, Object> hall(DynamicObject bidBill) {
        return QuoBidBillUtil.verifyJoinBidHall(load(bidBill));
    }

    /**
     * Status C, enrolled, entry status B and a pay date: the check passes with succed "true" and
     * no message.
     */
    @Test
    void enrolledQualifiedPaidSupplierJoinsTheOpenHall() {
        long supplier = newSupplierUser();
        Map<String, Object> result = hall(bidBill("C", "500", supplier, true, "B", new Date()));
        assertEquals("true", result.get("succed"));
        assertNull(result.get("message"));
    }

    /**
     * Not enrolled, refused entry, no pay date and status A each fail, and four distinct messages
     * show each check reports its own reason.
     */
    @Test
    void hallChecksEachFailWithTheirOwnMessage() {
        long supplier = newSupplierUser();
        List<Map<String, Object>> failures = List.of(
                hall(bidBill("C", "500", supplier, false, "B", new Date())),
                hall(bidBill("C", "500", supplier, true, SupBidStatusEnum.HAVEREFUSED.getVal(), new Date())),
                hall(bidBill("C", "500", supplier, true, "B", null)),
                hall(bidBill("A", "500", supplier, true, "B", new Date())));
        Set<Object> messages = new HashSet<>();
        for (Map<String, Object> failure : failures) {
            assertEquals("false", failure.get("succed"));
            messages.add(failure.get("message"));
        }
        assertEquals(4, messages.size());
        // Status E with a zero deposit and no pay date still passes, unlike the status C bill
        // without a pay date above.
        assertEquals("true", hall(bidBill("E", "0", supplier, true, "B", null)).get("succed"));
    }

    /**
     * With an entry for the user, the entry status D is copied to the row's supplierstatus.
     */
    @Test
    void bidListStatusComesFromTheSupplierEntry() {
        long supplier = newSupplierUser();
        DynamicObjectCollection rows = rows(load(bidBill("C", "0", supplier, true, "D", null)));
        QuoCommonUtil.setBidbillStatus(rows);
        assertEquals("D", rows.get(0).getString("supplierstatus"));
    }

    /**
     * With no entry for the user, status A gives Y while the enrol date is tomorrow and Z once it
     * was yesterday, and status C gives Z.
     */
    @Test
    void bidListStatusWithoutEntryFollowsBidStatusAndEnrolDate() {
        newSupplierUser();
        DynamicObjectCollection rows = rows(
                save("quo_bidbill", "bidstatus", "A", "enrolldate", days(1)),
                save("quo_bidbill", "bidstatus", "A", "enrolldate", days(-1)),
                save("quo_bidbill", "bidstatus", "C"));
        QuoCommonUtil.setBidbillStatus(rows);
        assertEquals(List.of("Y", "Z", "Z"), rows.stream().map(row -> row.getString("supplierstatus")).toList());
    }

    /**
     * The same bill fails the deposit check without a pay date and passes with today's date.
     */
    @Test
    void depositIsPaidOnceTheUsersEnrolmentHasAPayDate() {
        long supplier = newSupplierUser();
        assertFalse(QuoCommonUtil.isCashdeposit(load(bidBill("C", "500", supplier, true, "B", null))));
        assertTrue(QuoCommonUtil.isCashdeposit(load(bidBill("C", "500", supplier, true, "B", new Date()))));
    }

    /**
     * Rows 1 to 3 land in enrolled, pending and closed respectively; row 4, status C with supplier
     * status Y, lands in none.
     */
    @Test
    void bidMyStatusSplitsRowsByBidAndSupplierStatus() {
        DynamicObjectCollection rows = rows(obj("row", "id", 1L, "bidstatus", "A", "supplierstatus", "Y"),
                obj("row", "id", 2L, "bidstatus", "C", "supplierstatus", "D"),
                obj("row", "id", 3L, "bidstatus", "E", "supplierstatus", "F"),
                obj("row", "id", 4L, "bidstatus", "C", "supplierstatus", "Y"));
        Set<Long> enrolled = new HashSet<>();
        Set<Long> pending = new HashSet<>();
        Set<Long> closed = new HashSet<>();
        QuoCommonUtil.getBidMyStatusIds(rows, enrolled, pending, closed);
        assertEquals(List.of(Set.of(1L), Set.of(2L), Set.of(3L)), List.of(enrolled, pending, closed));
    }
}
