// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            ORM.create().save(obj);
        }
    }
}
