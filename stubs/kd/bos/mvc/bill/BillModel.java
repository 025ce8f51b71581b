// Stand-in for the form platform: the data model of a bill (a record that is loaded and saved by its id).
package kd.bos.mvc.bill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BillModel extends AbstractFormDataModel {

    private Object pkValue;

    public BillModel(String entity) {
        super(entity);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /** Loads the stored record with that id (a new record carrying the id when none is stored). */
    public void load(Object pk) {
        Object id = pk == null ? pkValue : pk;
        List<DynamicObject> found = Store.load(getDataEntityType().getName(), new QFilter[] {new QFilter("id", "=", id)}, null);
        if (found.isEmpty()) {
            createNewData();
            getDataEntity().set("id", id);
        } else {
            setDataEntity(found.get(0));
        }
    }
}
