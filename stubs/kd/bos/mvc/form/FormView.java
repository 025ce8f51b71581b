// Stand-in for the form platform: the runtime of an open form. It builds the model and controls, attaches the
// form's plugins, runs the lifecycle, routes user actions to the plugins and records all that the form shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class FormView implements IFormView {

    /** A confirm box waiting for an answer. */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
    }

    protected final FormShowParameter parameter;
    protected final FormMeta meta;
    protected final String kind;
    protected final BillModel model;
    private final PageCache pageCache = new PageCache();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> listeners = new HashMap<>();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private FormView parent;
    private boolean closed;
    private Object returnData;
    private Consumer<Object> returnHandler;
    private DynamicObject copySource;

    /** All that the form showed, in order: "tip: …", "error: …", "success: …", "message: …", "confirm: …", "url: …", "command: …". */
    public final List<String> shown = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    protected FormView(FormShowParameter parameter, FormMeta meta, String kind, String entity) {
        this.parameter = parameter;
        this.meta = meta;
        this.kind = kind;
        this.model = new BillModel(entity);
        this.model.setChangeListener(args -> fire(plugin -> plugin.propertyChanged(args)));
    }

    /** Opens the form a show parameter names, under a parent view (or as a root when the parent is null). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormMeta meta = FormMeta.of(formId);
        String kind = parameter instanceof ListShowParameter ? "list" : meta != null ? meta.kind : parameter instanceof BillShowParameter ? "bill" : "form";
        if (parameter instanceof ReportShowParameter) {
            kind = "report";
        }
        String entity = meta != null ? meta.entity : formId;
        FormView view = "list".equals(kind) ? new ListView(parameter, meta, entity)
                : "report".equals(kind) ? new ReportView(parameter, meta, entity) : new FormView(parameter, meta, kind, entity);
        if (parameter.getCustomParams().get("copyFrom") instanceof DynamicObject) {
            view.copySource = (DynamicObject) parameter.getCustomParams().remove("copyFrom");
        }
        parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        if (parent != null) {
            // 自定义参数经客户端往返，取值与序列化后一致
            parameter.setCustomParams(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(parameter.getCustomParams()), Map.class));
            parameter.setParentPageId(parent.getPageId());
            view.parent = parent;
            parent.children.put(parameter.getPageId(), view);
        }
        String openedFormId = parameter.getFormId();
        view.start();
        if (!view.closed && !Objects.equals(openedFormId, parameter.getFormId())) {
            // preOpenForm 改了表单标识：改开那个表单
            if (parent != null) {
                parent.children.remove(parameter.getPageId());
            }
            return open(parameter, parent);
        }
        return view;
    }

    private void start() {
        List<String> classes = meta == null ? new ArrayList<>() : "list".equals(kind) ? meta.listPlugins : meta.plugins;
        for (String className : classes) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + className, e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            closed = true;
            (parent == null ? this : parent).shown.add("message: " + preOpen.getCancelMessage());
            return;
        }
        if (meta != null && !meta.id.equals(parameter.getFormId()) && !"list".equals(kind)) {
            return;
        }
        fire(AbstractFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        beforeData();
        createData();
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
        afterBind();
    }

    /** Hook for lists (filter panel). */
    protected void beforeData() {
    }

    /** Hook for lists (the list's query). */
    protected void afterBind() {
    }

    private void createData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (copySource != null) {
            DynamicObject copy = Store.copy(copySource);
            clearIds(copy);
            copy.set("billstatus", "A");
            model.setDataEntity(copy);
            fire(plugin -> plugin.afterCopyData(new EventObject(this)));
        } else if (pk != null && !"0".equals(pk.toString())) {
            model.load(pk);
            fire(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            if ("param".equals(kind)) {
                // 参数表单：载入自定义参数 paramid 所指应用已存的参数（无则新建一条），插件仍按新建数据处理
                Object paramId = parameter.getCustomParams().get("paramid");
                List<DynamicObject> saved = Store.load(getEntityId(), new QFilter("paramid", "=", paramId).toArray(), null);
                model.setDataEntity(saved.isEmpty() ? model.getDataEntity() : saved.get(0));
                model.getDataEntity().set("paramid", paramId);
            }
            fire(plugin -> plugin.createNewData(new BizDataEventArgs(this)));
            fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
    }

    private static void clearIds(DynamicObject record) {
        record.values().remove("id");
        record.getDataEntityState().setFromDatabase(false);
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }

    /** Raises an event on each plugin, in order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private static int actionDepth;

    /** Runs a user action; a business exception raised by the plugins is shown as an error, as the platform does. */
    protected void act(Runnable action) {
        actionDepth++;
        try {
            action.run();
        } catch (KDException e) {
            if (actionDepth > 1) {
                throw e;
            }
            shown.add("error: " + e.getMessage());
        } finally {
            actionDepth--;
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Registers a plugin for clicks ("click") or toolbar item clicks ("item") of these controls. */
    public void addListener(String kind, AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>()).add(plugin);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.bind(this, key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String spec = meta == null ? null : meta.controls.get(key);
        if (spec != null) {
            String type = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            for (String pack : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list."}) {
                try {
                    Control control = (Control) Class.forName(pack + type).getDeclaredConstructor().newInstance();
                    if (control instanceof BillList) {
                        ((BillList) control).setEntityId(spec.substring(spec.indexOf(':') + 1));
                    }
                    return control;
                } catch (ClassNotFoundException e) {
                    // 下一个包
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("unknown control type " + spec);
        }
        IDataEntityProperty property = model.getDataEntityType().getProperties().containsKey(key) || model.entryOf(key) != null
                ? model.getProperty(key) : null;
        if (property instanceof EntryProp && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
            return new kd.bos.form.control.EntryGrid();
        }
        if (property instanceof BasedataProp || property instanceof kd.bos.entity.property.MulBasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        return property == null ? null : new TextEdit();
    }

    /** Places a control the view builds itself (the list grid). */
    protected void addControl(String key, Control control) {
        control.bind(this, key);
        controls.put(key, control);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root == this ? null : root;
    }

    @Override
    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    /** The forms opened from this one, in order. */
    public List<FormView> getChildren() {
        return new ArrayList<>(children.values());
    }

    /** The last form opened from this one with that form id (or bill form id for lists). */
    public FormView child(String formId) {
        FormView found = null;
        for (FormView child : children.values()) {
            FormShowParameter p = child.parameter;
            if (formId.equals(p.getFormId()) || p instanceof ListShowParameter && formId.equals(((ListShowParameter) p).getBillFormId())) {
                found = child;
            }
        }
        return found;
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored here, so the tip is recorded like any other; the platform uses it
        // for how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is dropped here too; the platform uses it for how long the notice stays.
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored in this stub, so every type is recorded the same way, while
        // the platform uses it to choose the kind of box it shows.
        shown.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String detail, String message) {
        shown.add("error message: " + message + " | " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue) {
        // The confirm type and button names are not kept here, unlike the platform, which shows
        // them on the box; the answer only arrives when answerConfirm is called.
        confirms.add(new Confirm(message, detail, options, listener, customValue));
        shown.add("confirm: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /** A user answering the last confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        act(() -> answer(result));
    }

    private void answer(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        if (confirm.listener() == null) {
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.listener().getCallBackId(), result, confirm.customValue());
        Object target = confirm.listener().getPlugin();
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).confirmCallBack(event);
        } else {
            fire(plugin -> plugin.confirmCallBack(event));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(Objects.requireNonNull(parameter, "showForm without a form parameter"));
        open(parameter, this);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        // Visibility is only recorded for isVisible to read back; the platform sends it to the
        // client instead.
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Whether a control is shown (controls no plugin hid are). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        // Likewise only recorded, not sent to the client as on the platform.
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** Whether a control (or an entry cell, with a row) can be edited. */
    public boolean isEnabled(String key, int... row) {
        return enabled.getOrDefault(row.length == 0 ? key : key + "#" + row[0], Boolean.TRUE);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult[] result = {null};
        act(() -> result[0] = operate(operateKey, option));
        return result[0];
    }

    private OperationResult operate(String operateKey, OperateOption option) {
        ListSelectedRowCollection selected = selectedRows();
        AbstractOperate operate = "copy".equals(operateKey) ? new Copy(operateKey, option, this, selected)
                : new FormOperate(operateKey, option, this, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result = doOperation(operateKey, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(plugin -> plugin.afterDoOperation(after));
        if (result.isShowMessage() && result.getMessage() != null && !result.getMessage().isEmpty()) {
            shown.add("message: " + result.getMessage());
        }
        return result;
    }

    /** The rows an operation works on (lists); null for a single bill. */
    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    /** The operation on this form's own record. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        OperationResult result = new OperationResult();
        result.setBillCount(1);
        switch (operateKey) {
            // In this stub these four operations only set the status Operations gives and store
            // the record; the platform also runs its validators and operation plugins, which this
            // code does not call.
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                if (Operations.statusAfter(operateKey) != null) {
                    data.set("billstatus", Operations.statusAfter(operateKey));
                }
                Store.save(new DynamicObject[] {data});
                model.setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                return result;
            case "refresh":
                if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
                    model.load(model.getPKValue());
                    fire(plugin -> plugin.afterLoadData(new EventObject(this)));
                    fire(plugin -> plugin.afterBindData(new EventObject(this)));
                }
                return result;
            case "close":
                close();
                return result;
            case "copy":
                BillShowParameter copy = new BillShowParameter();
                copy.setFormId(parameter.getFormId());
                copy.setStatus(OperationStatus.ADDNEW);
                copy.setCustomParams(parameter.getCustomParams());
                copy.setCustomParam("copyFrom", data);
                showForm(copy);
                return result;
            default:
                // 动态表单没有存储的单据
                return Operations.execute(operateKey, getEntityId(), "form".equals(kind) ? new Object[0] : new Object[] {data.getPkValue()}, option);
        }
    }

    /** A user clicking an item of the main toolbar. */
    public void clickItem(String itemKey) {
        clickItem("toolbarap", itemKey);
    }

    /** A user clicking a toolbar item: beforeItemClick, itemClick, then the item's operation. */
    public void clickItem(String toolbarKey, String itemKey) {
        act(() -> clickToolbarItem(toolbarKey, itemKey));
    }

    private void clickToolbarItem(String toolbarKey, String itemKey) {
        String operateKey = meta == null ? null : meta.items.get(itemKey);
        Control toolbar = getControl(toolbarKey);
        if (toolbar == null) {
            toolbar = new Toolbar();
            toolbar.bind(this, toolbarKey);
        }
        Set<AbstractFormPlugin> targets = new LinkedHashSet<>(listeners.getOrDefault("item:" + toolbarKey, new ArrayList<>()));
        if ("toolbarap".equals(toolbarKey) && ("bill".equals(kind) || "base".equals(kind) || "list".equals(kind))) {
            targets.addAll(plugins);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operateKey);
        targets.forEach(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, operateKey);
        targets.forEach(plugin -> plugin.itemClick(click));
        if (operateKey != null && !operateKey.isEmpty()) {
            invokeOperation(operateKey);
        }
    }

    /** A user clicking a button (or another clickable control). */
    public void click(String key) {
        act(() -> clickControl(key));
    }

    private void clickControl(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Button();
            control.bind(this, key);
        }
        List<AbstractFormPlugin> targets = listeners.getOrDefault("click:" + key, new ArrayList<>());
        BeforeClickEvent before = new BeforeClickEvent(control);
        targets.forEach(plugin -> plugin.beforeClick(before));
        if (!before.isCancel()) {
            EventObject click = new EventObject(control);
            targets.forEach(plugin -> plugin.click(click));
        }
    }

    /** An import filling one record into the model, then afterImportData. */
    public void importData(Map<String, Object> sourceData) {
        model.createNewData();
        model.beginInit();
        sourceData.forEach(model::setValue);
        model.endInit();
        ImportDataEventArgs event = new ImportDataEventArgs(model, sourceData);
        fire(plugin -> plugin.afterImportData(event));
    }

    @Override
    public void openUrl(String url) {
        // Only recorded; the platform opens the address in the browser.
        shown.add("url: " + url);
    }

    /**
     * Does nothing here, since tests read the model directly, whereas the platform pushes changed
     * values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        // Only recorded in shown; the platform sends the command to the client to run.
        shown.add("command: " + command + " " + java.util.Arrays.toString(args));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** What the opener does with the data returned when this form closes (a picker fills its field). */
    public void setReturnHandler(Consumer<Object> returnHandler) {
        this.returnHandler = returnHandler;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the form: beforeClosed, pageRelease, then the parent's close callback with the returned data. */
    @Override
    public void close() {
        act(this::closeForm);
    }

    private void closeForm() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
        if (returnHandler != null && returnData != null) {
            returnHandler.accept(returnData);
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            Object target = parameter.getCloseCallBack().getPlugin();
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(event);
            } else {
                parent.fire(plugin -> plugin.closedCallBack(event));
            }
        }
    }
}
