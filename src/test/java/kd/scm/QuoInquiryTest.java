/*
 * Tests the inquiry side of QuoCommonUtil and QuoInquiryUtil: list status, the row split by
 * status, auto-fill marks, the quote and unquote checks with their messages, the extension point,
 * confirming an unquote, and finding the current user's entry and active quotes. Bills are saved
 * and reloaded through TestData, and each supplier comes from newSupplierUser, the last one
 * created being the current user.
 */
package kd.scm;

import static kd.scm.TestData.days;
import static kd.scm.TestData.load;
import static kd.scm.TestData.newId;
import static kd.scm.TestData.newSupplierUser;
import static kd.scm.TestData.obj;
import static kd.scm.TestData.rows;
import static kd.scm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.quo.common.QuoInquiryUtil;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

class QuoInquiryTest {
    /**
     * Code F, the not-quoted mark that the unquote and quote checks look for.
     */
    private static final String NOTQUOTED = SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal();

    /**
     * Each inquiry gets a unique bill number, so quotes, which are matched by number, never cross
     * between tests; supplier scope is 1 unless a test changes it.
     */
    private static DynamicObject inquiry(String turns, String bizStatus, Date endDate, DynamicObject... entries) {
        return save("quo_inquiry", "billno", "INQ" + newId(), "turns", turns, "bizstatus", bizStatus, "enddate", endDate,
                "supscope", "1", "entryentity", rows(entries));
    }

    /**
     * Entries are created visible, so the current user's lookups find them unless a test sets
     * canshow false.
     */
    private static DynamicObject entry(long supplier, String turns, Date deadline, String status) {
        return obj("entryentity", "supplier", supplier, "entryturns", turns, "deadline", deadline,
                "supentrystatus", status, "canshow", true);
    }

    /**
     * The quote has one material line with status A, the line state counted as active.
     */
    private static DynamicObject quote(DynamicObject inquiry, long supplier, String billStatus) {
        return save("quo_quote", "inquiryno", inquiry.getString("billno"), "turns", inquiry.getString("turns"),
                "supplier", supplier, "billstatus", billStatus, "materialentry", rows(obj("materialentry", "entrystatus", "A")));
    }

    /**
     * Sets list statuses on the given bills in place and returns them as rows.
     */
    private static DynamicObjectCollection listStatus(DynamicObject... bills) {
        DynamicObjectCollection rows = rows(bills);
        QuoCommonUtil.setInquiryStatus(rows);
        return rows;
    }

    /**
     * An entry in turn 2 with status B and a deadline two days ahead gives supplier status B,
     * project status A and turn 2, and the row's end date becomes the entry deadline.
     */
    @Test
    void inquiryListStatusComesFromTheSupplierEntry() {
        long supplier = newSupplierUser();
        DynamicObject entry = entry(supplier, "2", days(2), "B");
        // entrycount is set separately from entryturns, and the row's turns is expected to equal
        // it.
        entry.set("entrycount", "2");
        DynamicObject row = listStatus(load(inquiry("2", "A", days(5), entry))).get(0);
        assertEquals(List.of("B", "A", "2"), List.of(row.getString("supplierstatus"), row.getString("supplierprostatus"),
                row.getString("turns")));
        // The row end date is replaced by the entry's deadline, not the bill's end date five days
        // ahead.
        assertEquals(entry.getDate("deadline"), row.getDate("enddate"));
    }

    /**
     * With no entry for the user: a first-turn bill whose log deadline has passed gives Z and B
     * with that past end date; a turn-2 bill gives Z and D with turn shown as 1; a bill in status
     * B gives Z and B.
     */
    @Test
    void inquiryListStatusWithoutEntryFallsBack() {
        newSupplierUser();
        // The log row for turn 1 carries the deadline that the list uses when the user has no
        // entry.
        DynamicObject firstRound = save("quo_inquiry", "turns", "1", "bizstatus", "A", "enddate", days(5),
                "entrylog", rows(obj("entrylog", "turns_log", "1", "logdeadline", days(-1))));
        DynamicObjectCollection rows = listStatus(load(firstRound), load(inquiry("2", "A", days(5))),
                load(inquiry("1", "B", days(5))));
        assertEquals(List.of("Z", "B", "Z", "D", "Z", "B"), rows.stream().flatMap(row -> List.of(
                row.getString("supplierstatus"), row.getString("supplierprostatus")).stream()).toList());
        // The end date now comes from the log row's past deadline rather than the bill's
        // five-days-ahead end date.
        assertTrue(rows.get(0).getDate("enddate").before(new Date()));
        // A second-turn bill without the user's entry is expected to show turn 1.
        assertEquals("1", rows.get(1).getString("turns"));
    }

    /**
     * Rows 1 to 3 go to enrolled, pending and closed; row 4 is open with supplier status Y but
     * project status B, so it lands in none.
     */
    @Test
    void inquiryMyStatusSplitsRowsByAllThreeStatuses() {
        DynamicObjectCollection rows = rows(
                obj("row", "id", 1L, "bizstatus", "A", "supplierstatus", "Y", "supplierprostatus", "A"),
                obj("row", "id", 2L, "bizstatus", "B", "supplierstatus", "B", "supplierprostatus", "B"),
                obj("row", "id", 3L, "bizstatus", "C", "supplierstatus", "D"),
                obj("row", "id", 4L, "bizstatus", "A", "supplierstatus", "Y", "supplierprostatus", "B"));
        Set<Long> enrolled = new HashSet<>();
        Set<Long> pending = new HashSet<>();
        Set<Long> closed = new HashSet<>();
        QuoCommonUtil.getInqMyStatusIds(rows, enrolled, pending, closed);
        assertEquals(List.of(Set.of(1L), Set.of(2L), Set.of(3L)), List.of(enrolled, pending, closed));
    }

    /**
     * isautofillprice true marks "1"; a line whose newestturns equals the quote's turn marks "0";
     * an older turn adds no mark.
     */
    @Test
    void autoFillMarksAutoFillBillsAndBillsQuotedInTheirTurn() {
        Map<String, String> marks = new HashMap<>();
        QuoCommonUtil.getAutoFillNoMap(marks, obj("quo_quote", "billno", "auto", "isautofillprice", true));
        QuoCommonUtil.getAutoFillNoMap(marks, obj("quo_quote", "billno", "same", "turns", "2",
                "materialentry", rows(obj("materialentry", "newestturns", "2"))));
        QuoCommonUtil.getAutoFillNoMap(marks, obj("quo_quote", "billno", "older", "turns", "2",
                "materialentry", rows(obj("materialentry", "newestturns", "1"))));
        // The third bill is absent from the map rather than present with another value.
        assertEquals(Map.of("auto", "1", "same", "0"), marks);
    }

    /**
     * An open first-turn inquiry with only an unaudited quote from the user passes with no
     * message.
     */
    @Test
    void unquoteIsAllowedInAnOpenFirstTurnWithoutAuditedQuote() {
        long supplier = newSupplierUser();
        DynamicObject inquiry = inquiry("1", "A", days(5));
        quote(inquiry, supplier, "A");
        Map<String, Object> result = QuoInquiryUtil.verifyUnquote(load(inquiry));
        assertEquals("true", result.get("succed"));
        assertNull(result.get("message"));
    }

    /**
     * Six bills fail: the user's entry already marked F, the entry deadline passed, turn 2, the
     * bill end date passed, an audited quote exists, and bill status B.
     */
    @Test
    void unquoteChecksEachFail() {
        long supplier = newSupplierUser();
        DynamicObject quoted = inquiry("1", "A", days(5));
        quote(quoted, supplier, "C");
        List<Map<String, Object>> results = List.of(
                QuoInquiryUtil.verifyUnquote(load(inquiry("1", "A", days(5), entry(supplier, "1", days(5), NOTQUOTED)))),
                QuoInquiryUtil.verifyUnquote(load(inquiry("1", "A", days(5), entry(supplier, "1", days(-1), "A")))),
                QuoInquiryUtil.verifyUnquote(load(inquiry("2", "A", days(5)))),
                QuoInquiryUtil.verifyUnquote(load(inquiry("1", "A", days(-1)))),
                QuoInquiryUtil.verifyUnquote(load(quoted)),
                QuoInquiryUtil.verifyUnquote(load(inquiry("1", "B", days(5)))));
        results.forEach(result -> assertEquals("false", result.get("succed")));
        // The passed entry deadline, turn 2 and the passed end date are expected to share one
        // message.
        Object deadline = results.get(1).get("message");
        assertEquals(List.of(deadline, deadline), List.of(results.get(2).get("message"), results.get(3).get("message")));
        // The not-quoted, deadline, audited-quote and status messages must all differ.
        assertEquals(4, Set.of(results.get(0).get("message"), deadline, results.get(4).get("message"),
                results.get(5).get("message")).size());
    }

    /**
     * Only the user's newest-turn entry counts, so the older F entry does not block quoting, with
     * or without explicit supplier ids.
     */
    @Test
    void quoteIsAllowedOnTheNewestTurnEntry() {
        long supplier = newSupplierUser();
        DynamicObject inquiry = inquiry("2", "A", days(5), entry(supplier, "1", days(-1), NOTQUOTED),
                entry(supplier, "2", days(2), "A"));
        assertEquals("true", QuoInquiryUtil.verifyQuote(load(inquiry)).get("succed"));
        assertEquals("true", QuoInquiryUtil.verifyQuote(load(inquiry), List.of(supplier)).get("succed"));
    }

    /**
     * Four failures give three messages, the entry deadline and bill end date sharing one; a
     * registered extension then decides the result even for a bill that would fail.
     */
    @Test
    void quoteChecksEachFailAndAnExtensionReplacesThem() {
        long supplier = newSupplierUser();
        List<Map<String, Object>> results = List.of(
                QuoInquiryUtil.verifyQuote(load(inquiry("1", "B", days(5)))),
                QuoInquiryUtil.verifyQuote(load(inquiry("1", "A", days(5), entry(supplier, "1", days(5), NOTQUOTED)))),
                QuoInquiryUtil.verifyQuote(load(inquiry("1", "A", days(5), entry(supplier, "1", days(-1), "A")))),
                QuoInquiryUtil.verifyQuote(load(inquiry("1", "A", days(-1)))));
        results.forEach(result -> assertEquals("false", result.get("succed")));
        // Counting distinct messages in a set shows only two of the four are the same.
        assertEquals(3, new HashSet<>(results.stream().map(result -> result.get("message")).toList()).size());
        assertEquals(results.get(2).get("message"), results.get(3).get("message"));

        IQuoInquiryVerify extension = new IQuoInquiryVerify() {
            public void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill) {
                returnMap.put("succed", "ext");
            }

            public void verifyQuote(Map<String, Object> returnMap, DynamicObject inquiryBill, List<Long> supplierIds) {
                returnMap.put("succed", "ext" + supplierIds);
            }
        };
        // The registry is shared, so the extension must be removed in finally or later tests would
        // get its results.
        PluginProxy.register("SCM_QUO_INQUIRYQUOTE_VERIFY", extension);
        try {
            assertEquals("ext", QuoInquiryUtil.verifyQuote(load(inquiry("1", "B", days(5)))).get("succed"));
            assertEquals("ext[7]", QuoInquiryUtil.verifyQuote(load(inquiry("1", "B", days(5))), List.of(7L)).get("succed"));
        } finally {
            PluginProxy.unregister("SCM_QUO_INQUIRYQUOTE_VERIFY", extension);
        }
    }

    /**
     * Confirming for the current user: the other supplier's entry is marked B by its audited
     * quote, a hidden entry is added for the user's supplier with F, C, turn 1, count 1 and the
     * bill end date, and the user's audited quote line becomes B.
     */
    @Test
    void confirmUnquoteAddsTheMarkedEntryTerminatesQuotesAndSaves() {
        long other = newSupplierUser();
        long supplier = newSupplierUser();
        DynamicObject inquiry = inquiry("1", "A", days(5), entry(other, "1", days(5), null));
        DynamicObject ownQuote = quote(inquiry, supplier, "C");
        quote(inquiry, other, "C");

        QuoInquiryUtil.confirmUnquote(load(inquiry));

        DynamicObjectCollection entries = load(inquiry).getDynamicObjectCollection("entryentity");
        // Status B on the other supplier's entry comes from its audited turn-1 quote, matching
        // InquiryUtil's quoted marking.
        assertEquals("B", entries.get(0).getString("supentrystatus"));
        DynamicObject added = entries.get(1);
        assertEquals(List.of(supplier, RequestContext.get().getUserId()), List.of(added.getLong("supplier_id"),
                added.getLong("quoter")));
        assertEquals(List.of(NOTQUOTED, "C", "1", "1"), List.of(added.getString("supentrystatus"),
                added.getString("supplierbizstatus"), added.getString("entryturns"), added.getString("entrycount")));
        assertFalse(added.getBoolean("canshow"));
        assertEquals(inquiry.getDate("enddate"), added.getDate("deadline"));
        // The quote line is read after a reload, so the change must have been saved.
        assertEquals("B", load(ownQuote).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
    }

    /**
     * With supplier scope 2 every visible entry of the user is marked F whatever its turn, while
     * the hidden one stays A; a user without a supplier gets KDBizException.
     */
    @Test
    void confirmUnquoteMarksEveryShownEntryForScopeTwoAndNeedsASupplier() {
        long supplier = newSupplierUser();
        DynamicObject hidden = entry(supplier, "1", days(5), "A");
        hidden.set("canshow", false);
        DynamicObject inquiry = inquiry("2", "A", days(5), entry(supplier, "1", days(5), "A"),
                entry(supplier, "2", days(5), "A"), hidden);
        // Scope 2 is set only in memory, so the unloaded object is passed to confirmUnquote below.
        inquiry.set("supscope", "2");

        QuoInquiryUtil.confirmUnquote(inquiry);

        assertEquals(List.of(NOTQUOTED, NOTQUOTED, "A"), load(inquiry).getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("supentrystatus")).toList());
        // A fresh id has no partner link, so no supplier is found for the user.
        RequestContext.get().setUserId(newId());
        assertThrows(KDBizException.class, () -> QuoInquiryUtil.confirmUnquote(load(inquiry)));
    }

    /**
     * The lookup skips the hidden entry and the other supplier's entry and returns the visible one
     * with status B. Quote lookup returns only the user's quote whose line is active; an empty
     * supplier list returns none.
     */
    @Test
    void currentUsersShownEntryAndActiveQuotesAreFound() {
        long other = newSupplierUser();
        long supplier = newSupplierUser();
        DynamicObject hidden = entry(supplier, "1", days(5), "A");
        hidden.set("canshow", false);
        DynamicObject inquiry = inquiry("1", "A", days(5), hidden, entry(other, "1", days(5), "A"),
                entry(supplier, "1", days(5), "B"));
        // The hidden entry comes first in the list, so returning B shows canshow decides which
        // entry is found.
        assertEquals("B", QuoInquiryUtil.getCurrUserQuoSupEntry(load(inquiry)).getString("supentrystatus"));

        DynamicObject active = quote(inquiry, supplier, "A");
        // This quote has no turn and its only line is B, so it is not counted as active.
        save("quo_quote", "inquiryno", inquiry.getString("billno"), "supplier", supplier,
                "materialentry", rows(obj("materialentry", "entrystatus", "B")));
        quote(inquiry, other, "A");
        DynamicObject[] found = QuoInquiryUtil.getQuoteBillByCurrSupAndBillno(inquiry.getString("billno"), List.of(supplier));
        assertEquals(List.of(active.getPkValue()), List.of(found).stream().map(DynamicObject::getPkValue).toList());
        // An empty supplier list gives an empty array rather than every quote for the bill.
        assertEquals(0, QuoInquiryUtil.getQuoteBillByCurrSupAndBillno(inquiry.getString("billno"), List.of()).length);
    }
}
