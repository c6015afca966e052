/*
 * Sets a current user, saves a partner user, supplier, home-page scheme, bid bill, inquiry and
 * quote through SaveServiceHelper, then calls the home-page, bidding and inquiry utilities in the
 * order a user meets them and prints each result. Later steps depend on earlier ones: the supplier
 * lookups need the user id set first, and the inquiry checks read the quote saved before them. The
 * three private helpers at the end build, save, reload and wrap the records for every step.
 */
package kd.scm.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.AppHomepageUtil;
import kd.scm.quo.common.QuoBidBillUtil;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.quo.common.QuoInquiryUtil;

/**
 * Does the host's part: sets the current user, saves a little data in the stand-in store, then calls
 * the project's utilities as the host's form and list plug-ins do, and prints what each returns.
 */
public class Example {

    public static void main(String[] args) {
        // Every user-based lookup below compares against this id, so the records saved for it and
        // the request user must agree.
        long userId = 1001L;
        // Must run before any utility call, because BizPartnerUtil and the list status methods
        // read the user from RequestContext rather than from a parameter.
        RequestContext.get().setUserId(userId);
        // Seven days in milliseconds, 7 × 24 × 3600 × 1000 = 604,800,000, computed in long because
        // of the 7L literal and added to now.
        Date nextWeek = new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);

        // A business-partner user and its supplier
        DynamicObject partnerUser = save("bos_bizpartneruser", "user", userId, "bizpartner", 2001L);
        // Links through the stored bizpartner value, so user 1001 resolves to partner 2001 and
        // then to this supplier, which is the chain getSupplierByUserOfBizPartner follows.
        DynamicObject supplier = save("bd_supplier", "bizpartner", partnerUser.get("bizpartner"), "name", "Acme");

        // The user's home-page scheme with a display card and a quick-launch card
        DynamicObject scheme = save("portal_scheme", "schemetype", SchemeType.UserScheme.getValue(), "ismainpage", true,
                "user", userId, "layout", "{\"rows\":2}");
        // One title object is shared by both card configs, since only the card type differs
        // between them.
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", "Messages");
        save("bos_mainpagecardconfig", "scheme", scheme.getPkValue(), "cardid", "card1", "cardType", "bos_card_msgcenter",
                "config", "{cardType:'bos_card_msgcenter'}", "cardtitle", title);
        save("bos_mainpagecardconfig", "scheme", scheme.getPkValue(), "cardid", "card2", "cardType", "bos_card_quicklaunch",
                "config", "{cardType:'bos_card_quicklaunch'}", "cardtitle", title);

        // The view's form id is the main-page form id from CardUtils, the same id the home-page
        // test uses when it expects cards to open.
        FormView view = new FormView(CardUtils.MAINPAGE_FORMID);
        PageCache pageCache = new PageCache();
        // Picks the scheme and fills the page cache with its id and layout, which the print and
        // the reset below read back.
        AppHomepageUtil.refreshGridContainer(view, pageCache);
        System.out.println("Home page: scheme " + pageCache.get("pgCache_currentScheme") + ", layout "
                + pageCache.get("pgCache_grid_layout") + ", reset shown " + view.isVisible(AppHomepageUtil.FLOATMENU_RESET));
        // With a message card and a quick-launch card configured, the home-page test expects only
        // the first to appear among the shown forms.
        for (FormShowParameter form : view.getShownForms()) {
            System.out.println("  card form " + form.getFormId() + " " + form.getOpenStyle().getShowType() + " "
                    + form.getOpenStyle().getCustParam());
        }
        // The grid must be registered under CTRL_GRIDCONTAINER before the reset, because the reset
        // writes the layout into the control found under that key.
        GridContainer grid = new GridContainer();
        view.addControl(AppHomepageUtil.CTRL_GRIDCONTAINER, grid);
        // Reapplies the layout that refreshGridContainer cached, so the grid ends with the
        // scheme's "{\"rows\":2}".
        new AppHomepageUtil().resetGridContainerLayout(pageCache.get("pgCache_grid_layout"), view, pageCache);
        // The card-to-page map is kept in the page cache, so the following get returns it only
        // when the same cache is passed.
        AppHomepageUtil.setCardPageMap(Map.of("card1", "page1"), pageCache);
        System.out.println("Grid reset to " + grid.getLayout() + ", card/page map " + AppHomepageUtil.getCardPageMap(pageCache));

        // A bid bill the supplier enrolled in and paid the deposit of, now open for bidding
        DynamicObject bidBill = new DynamicObject("quo_bidbill");
        // Status C together with an enrolled user, a pay date and an entry status other than C is
        // the combination the bidding-hall test expects to pass.
        bidBill.set("billno", "BID-001");
        bidBill.set("bidstatus", "C");
        bidBill.set("cashdeposit", new BigDecimal("500"));
        // The supplier entry must carry this supplier's id for the current user's supplier to find
        // its own row.
        DynamicObject supQuoEntry = bidBill.getDynamicObjectCollection("supquoentry").addNew();
        supQuoEntry.set("entrysupplier", supplier.getPkValue());
        // Enrolment is recorded as the user id; a null here makes the hall check fail with its own
        // message.
        supQuoEntry.set("supenroll", userId);
        supQuoEntry.set("suppaydate", new Date());
        supQuoEntry.set("supentrystatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {bidBill});
        // load rereads the bill from the store, so the utility sees the saved entry rather than
        // the in-memory object.
        System.out.println("Bidding hall: " + QuoBidBillUtil.verifyJoinBidHall(load(bidBill)));
        DynamicObjectCollection bidRows = rows(load(bidBill));
        // Fills supplierstatus on each row from the supplier entry, and the next call sorts rows
        // using that value, so this order is required.
        QuoCommonUtil.setBidbillStatus(bidRows);
        Set<Long> pending = new HashSet<>();
        // The three sets receive row ids in the order enrolled, pending opening, closed; only the
        // pending set is kept here.
        QuoCommonUtil.getBidMyStatusIds(bidRows, new HashSet<>(), pending, new HashSet<>());
        System.out.println("Bid list supplier status: " + bidRows.get(0).getString("supplierstatus") + ", pending opening "
                + pending + ", deposit paid " + QuoCommonUtil.isCashdeposit(load(bidBill)));

        // An open inquiry in its first turn, and the supplier's saved (not yet audited) quote for it
        DynamicObject inquiry = save("quo_inquiry", "billno", "INQ-001", "turns", "1", "bizstatus", "A", "supscope", "1",
                "enddate", nextWeek);
        // The quote is matched to the inquiry by the bill number string and turn, not by a
        // reference.
        DynamicObject quote = new DynamicObject("quo_quote");
        quote.set("billno", "QUO-001");
        quote.set("inquiryno", "INQ-001");
        quote.set("turns", "1");
        quote.set("supplier", supplier.getPkValue());
        // Status A is not the audited code C, so this quote does not block unquoting and does not
        // count as quoted.
        quote.set("billstatus", "A");
        DynamicObject quoteLine = quote.getDynamicObjectCollection("materialentry").addNew();
        quoteLine.set("entrystatus", "A");
        quoteLine.set("newestturns", "1");
        SaveServiceHelper.save(new DynamicObject[] {quote});
        Map<String, String> autoFill = new HashMap<>();
        // A quote is marked "0" when its line's newestturns equals the quote's turns, as here with
        // turn 1; isautofillprice would mark it "1".
        QuoCommonUtil.getAutoFillNoMap(autoFill, load(quote));
        // The cast is needed because getPkValue returns Object, and the lookup takes a list of
        // Long supplier ids.
        System.out.println("Auto-fill marks: " + autoFill + ", the supplier's active quotes: "
                + QuoInquiryUtil.getQuoteBillByCurrSupAndBillno("INQ-001", List.of((Long) supplier.getPkValue())).length);

        DynamicObjectCollection inquiryRows = rows(load(inquiry));
        // Overwrites supplierstatus, supplierprostatus and possibly enddate and turns on the row,
        // which the next call reads.
        QuoCommonUtil.setInquiryStatus(inquiryRows);
        Set<Long> enrolled = new HashSet<>();
        // The first set collects rows still open for quoting; the other two sets are discarded.
        QuoCommonUtil.getInqMyStatusIds(inquiryRows, enrolled, new HashSet<>(), new HashSet<>());
        System.out.println("Inquiry list: supplier status " + inquiryRows.get(0).getString("supplierstatus")
                + ", project status " + inquiryRows.get(0).getString("supplierprostatus") + ", to quote " + enrolled);
        // Only the user's supplier entries are checked, and none exist yet, so the result depends
        // on the bill's status, turn and end date.
        System.out.println("Verify quote: " + QuoInquiryUtil.verifyQuote(load(inquiry)));
        System.out.println("Verify unquote: " + QuoInquiryUtil.verifyUnquote(load(inquiry)));

        // Saves the inquiry itself, so the following loads see the new not-quoted entry and the
        // changed quote line.
        QuoInquiryUtil.confirmUnquote(load(inquiry));
        // The entry printed is the first entry of the reloaded inquiry, which here is the one
        // confirmUnquote added.
        DynamicObject entry = load(inquiry).getDynamicObjectCollection("entryentity").get(0);
        System.out.println("Unquote confirmed: entry status " + entry.getString("supentrystatus") + ", quote line status "
                + load(quote).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
        // Now that the user's entry carries the not-quoted mark, the unquote test expects this
        // check to fail.
        System.out.println("Verify unquote again: " + QuoInquiryUtil.verifyUnquote(load(inquiry)));
    }

    /**
     * Arguments alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException
     * when the last name has no value.
     */
    private static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(entityName);
        // Later pairs override earlier ones with the same field name because each set replaces the
        // value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Reloads by primary key and entity name, so the object passed in must already have been
     * saved.
     */
    private static DynamicObject load(DynamicObject saved) {
        return BusinessDataServiceHelper.loadSingle(saved.getPkValue(), saved.getEntityName(), "");
    }

    /**
     * Wraps one bill as a one-row collection so it can be passed to the list methods that expect
     * rows.
     */
    private static DynamicObjectCollection rows(DynamicObject bill) {
        DynamicObjectCollection rows = new DynamicObjectCollection(bill.getEntityName());
        rows.add(bill);
        return rows;
    }
}
