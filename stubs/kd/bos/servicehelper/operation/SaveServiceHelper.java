// Stand-in for the form platform: saves records to the in-memory database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        return Store.save(records);
    }
}
