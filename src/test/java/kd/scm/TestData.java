/*
 * Builds entity objects from alternating name/value pairs, saves them through SaveServiceHelper
 * and reads them back by primary key and entity name, so tests can set up data; newSupplierUser
 * also makes the calling thread's user a new supplier's user.
 */
package kd.scm;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving and loading test data in the stand-in store. */
final class TestData {

    static DynamicObject obj(String entityName, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(entityName);
        // Arguments alternate name then value; an odd count fails on the last name with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject obj = obj(entityName, namesAndValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject load(DynamicObject saved) {
        return BusinessDataServiceHelper.loadSingle(saved.getPkValue(), saved.getEntityName(), "");
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection("rows");
        collection.addAll(List.of(rows));
        return collection;
    }

    static long newId() {
        return ORM.create().genLongId("test");
    }

    static Date days(int days) {
        // The 24L makes the product long, so large day counts don't overflow int; days(-1) is
        // 86,400,000 ms before now.
        return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
    }

    /** Makes a new current user, a business-partner user of a new supplier; returns the supplier id. */
    static long newSupplierUser() {
        long userId = newId();
        // RequestContext is per thread, so only code on this thread sees the new user.
        RequestContext.get().setUserId(userId);
        long bizPartner = newId();
        save("bos_bizpartneruser", "user", userId, "bizpartner", bizPartner);
        return (Long) save("bd_supplier", "bizpartner", bizPartner).getPkValue();
    }
}
