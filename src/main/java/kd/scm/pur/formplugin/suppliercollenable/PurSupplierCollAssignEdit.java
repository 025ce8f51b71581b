/*
 * Edit plugin for the form that turns on collaboration for one supplier that the user picks. The
 * supplier picker is limited to suppliers allowed by the helper's filter whose issuppcolla is not
 * "1". Picking a supplier, or opening a record that already has one, copies its number, name,
 * creating org and using org onto the form. Every form operation is cancelled and replaced by the
 * helper's insert; for a new record, the form then loads the record that the insert returned.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * 供应商协同指定供应商开启（查看-编辑）
 */

public final class PurSupplierCollAssignEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The picker filter is only attached when the form has a "supplier" control.
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity != null) {
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");

            if (supplier != null) {
                // An existing record shows the supplier's details as soon as the form is created.
                setSupplierCheckValue(supplier.getLong("id"));
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty dataEntityProperty = beforeF7SelectEvent.getProperty();
        String propertyName = dataEntityProperty.getName();
        if ("supplier".equals(propertyName)) {
            QFilter qFilter = PurSupplierCollInitiateHelper.assembleAvailableSupplierQFilter();
            // Suppliers whose issuppcolla is "1" are removed from the choice, on top of the
            // helper's availability filter.
            qFilter = qFilter.and(new QFilter("issuppcolla", "!=", "1"));
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String name = event.getProperty().getName();
        if ("supplier".equals(name)) {
            // Only a DynamicObject value triggers the copy, so clearing the field leaves the
            // copied values in place.
            Object newValue = event.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObject) {
                DynamicObject supplier = (DynamicObject) newValue;
                setSupplierCheckValue(supplier.getLong("id"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            // Every FormOperate is cancelled, so saving goes only through the helper call below.
            args.setCancel(true);

            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            if (supplier != null) {
                Collection<Long> supplierIds = new HashSet<Long>(1);
                supplierIds.add(supplier.getLong("id"));

                Map<String, String> customParamMap = new HashMap<String, String>(1);
                // The insert only runs for a record not yet loaded from the database; an already
                // saved record is left as it is.
                if (!dataEntity.getDataEntityState().getFromDatabase()) {
                    Map<Long, Boolean> supplierCollMap = PurSupplierCollInitiateHelper.insertSupplierColl(supplierIds, customParamMap);

                    if (!supplierCollMap.isEmpty()) {
                        // One supplier was sent, so the first key of the returned map is the id of
                        // the new record, which is then loaded so the form shows it.
                        Long supplierCollId = supplierCollMap.keySet().stream().findFirst().get();

                        BillModel billModel = (BillModel) this.getModel();
                        billModel.setPKValue(supplierCollId);
                        billModel.load(supplierCollId);

                        this.getView().updateView();
                    }
                }
                // Resetting the changed flag marks the model as unmodified after the cancelled
                // operation.
                this.getModel().setDataChanged(false);
            }
        }

    }

    /**
     * Reads the supplier from the cache and copies its number and name. The using org falls back
     * to the creating org when it is empty, and neither org is set when the creating org is empty.
     */
    private void setSupplierCheckValue(Long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
        this.getModel().setValue("number", supplier.getString("number"));
        this.getModel().setValue("name", supplier.getString("name"));

        DynamicObject createorg = supplier.getDynamicObject("createorg");
        if (createorg != null) {
            this.getModel().setValue("createorg", createorg.getLong("id"));
            DynamicObject useorg = supplier.getDynamicObject("useorg");
            if (useorg != null) {
                this.getModel().setValue("useorg", useorg.getLong("id"));
            } else {
                this.getModel().setValue("useorg", createorg.getLong("id"));
            }
        }

    }
}
