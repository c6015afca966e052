/*
 * Exercises AppHomepageUtil through a FormView and PageCache: which scheme a refresh picks and
 * what it caches, how each card type is opened, which floating menu items show, how a grid layout
 * is reapplied, and how the card-to-page map is kept. Each test sets its own user id from newId,
 * so data saved for one user does not affect scheme choice in another.
 */
package kd.scm;

import static kd.scm.TestData.newId;
import static kd.scm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.cache.PageCache;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.pluginnew.CardUtils;
import kd.scm.common.util.AppHomepageUtil;

class AppHomepageUtilTest {

    /**
     * Every scheme gets a unique layout, so comparing the cached layout shows which scheme the
     * refresh chose.
     */
    private static DynamicObject scheme(SchemeType type, boolean mainPage, String ownerField, Object owner) {
        return save("portal_scheme", "schemetype", type.getValue(), "ismainpage", mainPage, "layout", "layout" + newId(),
                ownerField, owner);
    }

    /**
     * A new page cache per call means no cached scheme id steers the choice; returns the chosen
     * scheme id.
     */
    private static String refresh(FormView view) {
        PageCache pageCache = new PageCache();
        AppHomepageUtil.refreshGridContainer(view, pageCache);
        return pageCache.get("pgCache_currentScheme");
    }

    /**
     * A user scheme with a message card and a quick-launch card: the refresh is expected to cache
     * the layout, id, type and main-page flag, open only card c1, and show the reset and switch
     * menus.
     */
    @Test
    void refreshOpensTheUserSchemeCardsButQuickLaunch() {
        long userId = newId();
        RequestContext.get().setUserId(userId);
        DynamicObject scheme = scheme(SchemeType.UserScheme, true, "user", userId);
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", "Sales");
        save("bos_mainpagecardconfig", "scheme", scheme.getPkValue(), "cardid", "c1", "cardType", "bos_card_msgcenter",
                "config", "{cardType:'bos_card_msgcenter'}", "cardtitle", title);
        save("bos_mainpagecardconfig", "scheme", scheme.getPkValue(), "cardid", "c2", "cardType", "bos_card_quicklaunch",
                "config", "{cardType:'bos_card_quicklaunch'}", "cardtitle", title);
        FormView view = new FormView(CardUtils.MAINPAGE_FORMID);
        PageCache pageCache = new PageCache();

        AppHomepageUtil.refreshGridContainer(view, pageCache);

        assertEquals(scheme.get("layout"), pageCache.get("pgCache_grid_layout"));
        assertEquals(scheme.getPkValue().toString(), pageCache.get("pgCache_currentScheme"));
        assertEquals(SchemeType.UserScheme.getValue(), pageCache.get("pgCache_currentSchemeType"));
        assertEquals("true", pageCache.get(AppHomepageUtil.PGCACHE_ISMAINPAGE));
        assertEquals(1, view.getShownForms().size());
        assertEquals("c1", view.getShownForms().get(0).getOpenStyle().getCustParam().get("cardId"));
        assertEquals(true, view.isVisible(AppHomepageUtil.FLOATMENU_RESET));
        assertEquals(true, view.isVisible(AppHomepageUtil.FLOATMENU_SWITCH));
    }

    /**
     * Adds schemes one at a time, each taking over from the previous: system default, then a group
     * containing the user, then the user's own. A scheme id already in the cache beats the own
     * scheme, and a scheme with empty layout leaves the cache unchanged.
     */
    @Test
    void schemeOrderIsCacheThenOwnThenGroupThenDefaultAndEmptyLayoutStops() {
        long userId = newId();
        RequestContext.get().setUserId(userId);
        FormView view = new FormView("app_homepage");
        // Passing null as the owner creates a scheme tied to no user, so only the default rule can
        // pick it.
        DynamicObject sysDef = scheme(SchemeType.SysDefScheme, false, "user", null);
        assertEquals(sysDef.getPkValue().toString(), refresh(view));

        // The group's entry row names the user, which is how membership makes the group scheme
        // eligible.
        DynamicObject group = save("bos_usergroup", "entryentity", TestData.rows(TestData.obj("entry", "user", userId)));
        DynamicObject groupScheme = scheme(SchemeType.GroupScheme, false, "usergroup", group.getPkValue());
        assertEquals(groupScheme.getPkValue().toString(), refresh(view));

        DynamicObject own = scheme(SchemeType.UserScheme, false, "user", userId);
        assertEquals(own.getPkValue().toString(), refresh(view));

        // Seeding the cache with the group scheme's id must win over the user's own scheme saved
        // just before.
        PageCache pageCache = new PageCache();
        pageCache.put("pgCache_currentScheme", groupScheme.getPkValue().toString());
        AppHomepageUtil.refreshGridContainer(view, pageCache);
        assertEquals(groupScheme.get("layout"), pageCache.get("pgCache_grid_layout"));

        // The scheme passed in has an empty layout, so the id and layout cached from the previous
        // refresh must remain.
        AppHomepageUtil.refreshGridContainer(TestData.obj("portal_scheme", "id", 1L, "layout", ""), view, pageCache);
        assertEquals(groupScheme.getPkValue().toString(), pageCache.get("pgCache_currentScheme"));
        assertEquals(groupScheme.get("layout"), pageCache.get("pgCache_grid_layout"));
    }

    /**
     * One card per type: a custom card opens its own form in the grid container with design mode
     * "1", a config card opens modal, a quick-launch card gets cardRefresh false, and a card with
     * a null id gets a numeric id generated.
     */
    @Test
    void showAllCardFormOpensEachCardByItsType() {
        Map<String, String> cards = new HashMap<>();
        cards.put("custom", "{\"cardType\":\"bos_card_custom\",\"cardformnum\":\"my_form\"}");
        cards.put("config", "{\"cardType\":\"bos_card_qingconfig\"}");
        cards.put("quick", "{\"cardType\":\"bos_card_quicklaunch\"}");
        // A null card id must not stop the card from opening; the generated id is checked below.
        cards.put(null, "{\"cardType\":\"bos_card_workflow\"}");
        FormView view = new FormView(CardUtils.MAINPAGE_FORMID);

        AppHomepageUtil.showAllCardForm(cards, true, view, new PageCache());

        Map<String, FormShowParameter> byForm = new HashMap<>();
        view.getShownForms().forEach(form -> byForm.put(form.getFormId(), form));
        // Four distinct form ids prove that no card was dropped or merged.
        assertEquals(4, byForm.size());
        FormShowParameter custom = byForm.get("my_form");
        assertEquals(ShowType.InContainer, custom.getOpenStyle().getShowType());
        assertEquals(AppHomepageUtil.CTRL_GRIDCONTAINER, custom.getOpenStyle().getTargetKey());
        assertEquals(Map.of("cardId", "custom", "ifDesignMode", "1"), custom.getOpenStyle().getCustParam());
        assertEquals(ShowType.Modal, byForm.get("bos_card_qingconfig").getOpenStyle().getShowType());
        assertEquals("false", byForm.get("bos_card_quicklaunch").getOpenStyle().getCustParam().get("cardRefresh"));
        assertTrue(byForm.get("bos_card_workflow").getOpenStyle().getCustParam().get("cardId").matches("\\d+"));
    }

    /**
     * Visibility is listed in the order design mode, reset, save-as, switch. A system default
     * scheme shows only switch; a portal_schemeright row for the user adds save-as; a user scheme
     * in design mode shows design mode and reset but not save-as.
     */
    @Test
    void itemControlShowsResetForUserSchemesAndSaveAsWithTheRight() {
        long userId = newId();
        RequestContext.get().setUserId(userId);
        FormView view = new FormView(CardUtils.MAINPAGE_FORMID);
        PageCache pageCache = new PageCache();
        pageCache.put("pgCache_currentSchemeType", SchemeType.SysDefScheme.getValue());

        // The false argument is the design-mode flag; the cached scheme type decides the rest.
        AppHomepageUtil.showItemControl(false, view, pageCache);
        assertEquals(List.of(false, false, false, true), visibility(view));

        // The right is saved for this user only, so it takes effect only while this user id is
        // current.
        save("portal_schemeright", "user", userId);
        AppHomepageUtil.showItemControl(false, view, pageCache);
        assertEquals(List.of(false, false, true, true), visibility(view));

        // Switching the cached type to a user scheme is enough to change the menus, without a new
        // refresh.
        pageCache.put("pgCache_currentSchemeType", SchemeType.UserScheme.getValue());
        AppHomepageUtil.showItemControl(true, view, pageCache);
        assertEquals(List.of(true, true, false, true), visibility(view));
    }

    private static List<Boolean> visibility(FormView view) {
        return List.of(view.isVisible(AppHomepageUtil.FLOATMENU_DESIGNMODE), view.isVisible(AppHomepageUtil.FLOATMENU_RESET),
                view.isVisible(AppHomepageUtil.FLOATMENU_SAVE_AS), view.isVisible(AppHomepageUtil.FLOATMENU_SWITCH));
    }

    /**
     * Reapplying writes the given layout string into the registered grid control unchanged.
     */
    @Test
    void resetGridContainerLayoutReappliesTheLayout() {
        FormView view = new FormView(CardUtils.MAINPAGE_FORMID);
        GridContainer grid = new GridContainer();
        view.addControl(AppHomepageUtil.CTRL_GRIDCONTAINER, grid);

        new AppHomepageUtil().resetGridContainerLayout("{\"rows\":3}", view, new PageCache());

        assertEquals("{\"rows\":3}", grid.getLayout());
    }

    /**
     * The first read of an empty cache stores "{}" under CACHE_CARDID_PAGEID_MAP, and a map set
     * later is returned by both the static getter and the instance getter called with null.
     */
    @Test
    void cardPageMapIsSeededEmptyThenKept() {
        PageCache pageCache = new PageCache();
        // This read also seeds the cache, as the next assertion shows.
        assertTrue(AppHomepageUtil.getCardPageMap(pageCache).isEmpty());
        assertEquals("{}", pageCache.get(AppHomepageUtil.CACHE_CARDID_PAGEID_MAP));

        AppHomepageUtil.setCardPageMap(Map.of("c1", "page1"), pageCache);

        assertEquals(Map.of("c1", "page1"), AppHomepageUtil.getCardPageMap(pageCache));
        // The instance getter, given null as its first argument, still reads the same cache entry
        // as the static one.
        assertEquals(Map.of("c1", "page1"), new AppHomepageUtil().getCardPageMap(null, pageCache));
    }
}
