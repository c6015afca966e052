// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** Loads copies of saved objects (whole, whatever the fields asked for). */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject[] found = load(entityName, selectProperties, new QFilter[] {new QFilter("id", QCP.equals, pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
