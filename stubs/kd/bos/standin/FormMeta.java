// Stand-in for the form platform: a form's metadata (kind, entity, plugins, controls, typed fields), read from forms/<id>.json.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * One file per form: {"kind": "bill|list|form|report|base|param" (param: the stored app parameters whose paramid is the
 * custom param paramid), "entity": ..., "plugins": [...], "listPlugins": [...],
 * "dataPlugin": ..., "controls": {key: "Type[:entity]"}, "items": {itemKey: operationKey}, "fields": {field: spec},
 * "columns": [...], "filters": [...], "summary": [...]}. A field spec is text, decimal, boolean, date, long, entry,
 * combo[:A,B=caption], basedata:entity or mulbasedata:entity; an entry field is written entry.field.
 */
public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    public final String id;
    public final String kind;
    public final String entity;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final String dataPlugin;
    public final Map<String, String> controls;
    public final Map<String, String> items;
    public final Map<String, String> fields;
    public final List<String> columns;
    public final List<String> filters;
    public final List<String> summary;

    @SuppressWarnings("unchecked")
    private FormMeta(String id, Map<String, Object> json) {
        this.id = id;
        this.kind = (String) json.getOrDefault("kind", "form");
        this.entity = (String) json.getOrDefault("entity", id);
        this.plugins = (List<String>) json.getOrDefault("plugins", Collections.emptyList());
        this.listPlugins = (List<String>) json.getOrDefault("listPlugins", Collections.emptyList());
        this.dataPlugin = (String) json.get("dataPlugin");
        this.controls = (Map<String, String>) json.getOrDefault("controls", Collections.emptyMap());
        this.items = (Map<String, String>) json.getOrDefault("items", Collections.emptyMap());
        this.fields = (Map<String, String>) json.getOrDefault("fields", new LinkedHashMap<>());
        this.columns = (List<String>) json.getOrDefault("columns", new ArrayList<>());
        this.filters = (List<String>) json.getOrDefault("filters", Collections.emptyList());
        this.summary = (List<String>) json.getOrDefault("summary", Collections.emptyList());
    }

    /** The metadata of a form, or null when the project ships none for it. */
    @SuppressWarnings("unchecked")
    public static synchronized FormMeta of(String formId) {
        if (formId == null) {
            return null;
        }
        if (!CACHE.containsKey(formId)) {
            FormMeta meta = null;
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                if (in != null) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    meta = new FormMeta(formId, SerializationUtils.fromJsonString(text, Map.class));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read metadata of form " + formId, e);
            }
            CACHE.put(formId, meta);
        }
        return CACHE.get(formId);
    }

    /** Adds the typed fields of the form named like the entity to the entity's type. */
    static void applyFields(String entity, DynamicObjectType type) {
        FormMeta meta = of(entity);
        if (meta == null) {
            return;
        }
        for (Map.Entry<String, String> field : meta.fields.entrySet()) {
            String[] path = field.getKey().split("\\.");
            DynamicObjectType owner = type;
            for (int i = 0; i < path.length - 1; i++) {
                DynamicProperty entry = owner.getProperty(path[i]);
                if (!(entry instanceof EntryProp)) {
                    entry = entryProp(path[i]);
                    owner.registerProperty(entry);
                }
                owner = ((EntryProp) entry).getDynamicCollectionItemPropertyType();
            }
            if (!"entry".equals(field.getValue()) || !(owner.getProperty(path[path.length - 1]) instanceof EntryProp)) {
                owner.registerProperty(property(path[path.length - 1], field.getValue()));
            }
        }
    }

    private static EntryProp entryProp(String name) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.registerProperty(new DynamicProperty("id", Long.class));
        rowType.registerProperty(new DynamicProperty("seq", Integer.class));
        return new EntryProp(name, rowType);
    }

    private static DynamicProperty property(String name, String spec) {
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String argument = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : "";
        switch (kind) {
            case "decimal":
                return new DecimalProp(name);
            case "basedata":
                return new BasedataProp(name, argument);
            case "mulbasedata":
                return new MulBasedataProp(name, argument);
            case "entry":
                return entryProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name);
                for (String item : argument.isEmpty() ? new String[0] : argument.split(",")) {
                    String[] parts = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(parts[0], new LocaleString(parts[parts.length - 1])));
                }
                return combo;
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            case "date":
                return new DynamicProperty(name, java.util.Date.class);
            case "long":
                return new DynamicProperty(name, Long.class);
            case "int":
                return new DynamicProperty(name, Integer.class);
            default:
                return new DynamicProperty(name, String.class);
        }
    }
}
