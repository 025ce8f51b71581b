// Stand-in for the form platform: the host driver. Through it a caller (the example, a test, a person in jshell)
// starts a session, puts records into the store, opens forms by id with custom params and runs the scheduler;
// the opened views then take user actions (clickItem, click, getModel().setValue, openPicker, answerConfirm, ...)
// and show what they display (shown, visible, shownForms, ...).
package kd.bos.standin;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;

public final class Host {

    private Host() {
    }

    /** A new session: empty store, no tasks, locks or operation handlers, user 1 logged in. */
    public static void reset() {
        Store.reset();
        Scheduler.reset();
        Operations.reset();
        DataMutex.reset();
        PluginProxy.reset();
        RequestContext.login(1L, 0L);
    }

    public static void login(long userId, long orgId) {
        RequestContext.login(userId, orgId);
    }

    /** Saves a record made of property/value pairs (an entry given as a list of maps); returns the stored copy. */
    @SuppressWarnings("unchecked")
    public static DynamicObject record(String entity, Object... propertiesAndValues) {
        DynamicObject record = Store.newObject(entity);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            String property = (String) propertiesAndValues[i];
            Object value = propertiesAndValues[i + 1];
            if (value instanceof java.util.List && !((java.util.List<?>) value).isEmpty() && ((java.util.List<?>) value).get(0) instanceof Map) {
                for (Map<String, Object> row : (java.util.List<Map<String, Object>>) value) {
                    DynamicObject entryRow = record.getDynamicObjectCollection(property).addNew();
                    row.forEach(entryRow::set);
                }
            } else {
                record.set(property, value);
            }
        }
        Store.save(new DynamicObject[] {record});
        return Store.reference(entity, record.getPkValue());
    }

    /** Opens a form by id, as its metadata says (list, bill, report or dynamic form). */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormMeta meta = FormMeta.of(formId);
        String kind = meta == null ? "form" : meta.kind;
        FormShowParameter parameter = "report".equals(kind) ? new ReportShowParameter()
                : "bill".equals(kind) || "base".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return FormView.open(parameter, null);
    }

    /** Opens a bill form on a stored record (or a new one when pk is null). */
    public static FormView openBill(String formId, Object pk, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setCustomParams(customParams);
        return FormView.open(parameter, null);
    }

    /** Opens the list of a bill. */
    public static ListView openList(String billFormId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(customParams);
        return (ListView) FormView.open(parameter, null);
    }

    /** The scheduler runs the dispatched tasks; returns how many ran. */
    public static int runTasks() {
        return Scheduler.runTasks();
    }

    /** Installs the server-side code of an operation key. */
    public static void onOperation(String operateKey, Operations.Handler handler) {
        Operations.register(operateKey, handler);
    }
}
