// Stand-in for the form platform: a base-data field editor; opening its picker asks the listeners for filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /**
     * A user opening the picker (on an entry row, or -1 for a header field); returns the picker's list, or null when
     * cancelled. Picking rows in it (ListView.pick) sets the field.
     */
    public IFormView openPicker(int row) {
        IDataEntityProperty property = getView().getModel().getProperty(getKey());
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : getKey());
        picker.setLookUp(true);
        picker.setMultiSelect(property instanceof MulBasedataProp);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, picker);
        new ArrayList<>(listeners).forEach(listener -> listener.beforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        getView().showForm(picker);
        FormView list = (FormView) getView().getView(picker.getPageId());
        list.setReturnHandler(data -> {
            Object[] ids = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
            getView().getModel().setValue(getKey(), picker.isMultiSelect() ? ids : ids.length == 0 ? null : ids[0], Math.max(row, 0));
        });
        return list;
    }
}
