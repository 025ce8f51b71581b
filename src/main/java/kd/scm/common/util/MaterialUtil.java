/*
 * Fills an entry row from a chosen material: name, model, unit and base unit. The unit is the
 * material's purchase unit when bd_materialpurchaseinfo has one, otherwise its base unit. Only
 * fields that exist on the row type are set.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料带出。
 * 物料取 name、modelnum（规格型号）、baseunit；采购单位取自 bd_materialpurchaseinfo（masterid 为物料 id，purchaseunit），
 * 没有时用基本单位。
 */
public class MaterialUtil {

    /**
     * 把物料的名称（materialname）、规格型号（materialmodel）、单位（unit）、基本单位（basicunit）带到分录行；
     * 行上没有的字段不带。
     */
    public static void materialChanged(IDataModel model, String materialKey, DynamicObject material, String entryKey,
            int row) {
        // Read through the cache by material id. The first matching purchase info, if any, is
        // used.
        DynamicObject purInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialpurchaseinfo",
                new QFilter[] {new QFilter("masterid", "=", material.getPkValue())});
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        // Falls back to the base unit when there is no purchase info or its purchase unit is
        // empty.
        DynamicObject unit = purInfo != null && purInfo.getDynamicObject("purchaseunit") != null
                ? purInfo.getDynamicObject("purchaseunit") : baseUnit;
        DynamicObject rowObj = model.getEntryRowEntity(entryKey, row);
        // Units are written as keys, not objects. A material without a base unit writes null for
        // both unit fields when no purchase unit exists.
        Object[][] values = {{"materialname", material.getString("name")}, {"materialmodel", material.getString("modelnum")},
            {"unit", unit == null ? null : unit.getPkValue()}, {"basicunit", baseUnit == null ? null : baseUnit.getPkValue()}};
        for (Object[] value : values) {
            // The property check uses the row's type, so entries lacking, for example,
            // materialmodel just skip that field.
            if (rowObj.getDynamicObjectType().getProperties().containsKey((String) value[0])) {
                model.setValue((String) value[0], value[1], row);
            }
        }
    }
}
