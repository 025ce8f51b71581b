/*
 * Shows the change log of one supplier's material as rows of the form's entryentity grid, newest
 * first. afterCreateNewData reads supplier, material and an optional org from the show parameter
 * and runs the private three-argument fillEntryData; the public two-argument overload lets other
 * code fill the rows with no org condition.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商商品变更记录插件
 */
public class PurInventoryLogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Casting to Long and unboxing means a missing supplier or material parameter throws a
        // NullPointerException here.
        long supplier = (Long) formShowParameter.getCustomParam("supplier");
        long material = (Long) formShowParameter.getCustomParam("material");
        Object org = formShowParameter.getCustomParam("org");
        fillEntryData(supplier, material, org);
    }

    /**
     * 供外部调用
     */
    public void fillEntryData(long supplierId, long materialId) {
        fillEntryData(supplierId, materialId, null);
    }

    private void fillEntryData(long supplierId, long materialId, Object orgId) {
        TableValueSetter vs = new TableValueSetter();
        QFilter filter = new QFilter("supplier.id", QCP.equals, supplierId);
        filter.and("material.id", QCP.equals, materialId);
        // With no org the query is not narrowed by organisation, so log records of every org for
        // this supplier and material pair are returned.
        if (orgId != null) {
            filter.and("org.id", QCP.equals, orgId);
        }
        // Sorting by updatetime descending puts the latest change in row 0.
        DynamicObjectCollection logRecord = QueryServiceHelper.query("scp_inventorylog_record", "operation,modifier,updatetime", new QFilter[]{filter}, "updatetime desc");
        // Row index i in the setter mirrors record index i; an empty result creates no rows.
        for (int i = 0; i < logRecord.size(); i++) {
            vs.set("operation", logRecord.get(i).get("operation"), i);
            vs.set("updatetime", logRecord.get(i).get("updatetime"), i);
            vs.set("modifier", logRecord.get(i).get("modifier"), i);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
    }
}
