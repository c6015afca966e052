// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.portal.pluginnew;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.SchemeType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Home-page schemes and cards, answered from the data store: "portal_scheme" (schemetype, ismainpage,
 * user or usergroup, layout), "bos_usergroup" (entryentity.user), "bos_mainpagecardconfig" (scheme,
 * cardid, cardType, config, cardtitle) and "portal_schemeright" (user: may modify schemes).
 */
public class CardUtils {
    /** The form of the home page. */
    public static final String MAINPAGE_FORMID = "portal_mainpage";

    private static final JsonMapper LENIENT = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();

    public static boolean isMainPage(IFormView view) {
        return MAINPAGE_FORMID.equals(view.getFormId());
    }

    /** The scheme of that type for this kind of page; for UserScheme, the user's own. */
    public static DynamicObject loadScheme(SchemeType type, Long userId, String fields, boolean isMainPage,
            IFormView view) {
        QFilter filter = new QFilter("schemetype", QCP.equals, type.getValue()).and("ismainpage", QCP.equals, isMainPage);
        if (type == SchemeType.UserScheme) {
            filter.and("user", QCP.equals, userId);
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load("portal_scheme", fields, new QFilter[] {filter});
        return schemes.length == 0 ? null : schemes[0];
    }

    /** The scheme given to a user group that holds the user, or null. */
    public static Long getGroupSchemeId(Long userId, IFormView view) {
        for (DynamicObject group : BusinessDataServiceHelper.load("bos_usergroup", "id",
                new QFilter[] {new QFilter("entryentity.user", QCP.equals, userId)})) {
            DynamicObject[] schemes = BusinessDataServiceHelper.load("portal_scheme", "id", new QFilter[] {
                    new QFilter("schemetype", QCP.equals, SchemeType.GroupScheme.getValue())
                            .and("ismainpage", QCP.equals, isMainPage(view)).and("usergroup", QCP.equals, group.getPkValue())});
            if (schemes.length > 0) {
                return (Long) schemes[0].getPkValue();
            }
        }
        return null;
    }

    public static DynamicObject[] loadAllMainPageCardConfig(Long schemeId) {
        return BusinessDataServiceHelper.load("bos_mainpagecardconfig", "cardid,cardType,config,cardtitle",
                new QFilter[] {new QFilter("scheme", QCP.equals, schemeId)});
    }

    /** The config as strict JSON (single quotes and bare names allowed in). */
    public static String convertToPureJson(String config) {
        try {
            return LENIENT.readTree(config).toString();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The title's entries, as "[zh_CN=Sales]". */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue title) {
        return title.entrySet().toString();
    }

    public static boolean checkHasModifySchemeRight(Long userId) {
        return BusinessDataServiceHelper.load("portal_schemeright", "id",
                new QFilter[] {new QFilter("user", QCP.equals, userId)}).length > 0;
    }
}
