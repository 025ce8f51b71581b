/*
 * Copies a supplier's business partner onto the form's header when the header entity defines that
 * field.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 供应商带出。
 */
public class SupplierChangeUtil {

    /**
     * 把供应商的商务伙伴（bizpartner）带到表头；表头没有该字段时不带。
     */
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        // Checking the property map first keeps the setValue call away from headers that lack the
        // bizpartner field.
        if (model.getDataEntity().getDataEntityType().getProperties().containsKey("bizpartner")) {
            model.setValue("bizpartner", supplier.getDynamicObject("bizpartner"));
        }
    }
}
