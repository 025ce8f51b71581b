// Stand-in for the form platform: a hyperlink clicked on an entry column of a list.
package kd.bos.form.events;

import java.util.EventObject;

public class EntryHyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final Object entryPk;

    public EntryHyperLinkClickEvent(Object source, String fieldName, Object entryPk) {
        super(source);
        this.fieldName = fieldName;
        this.entryPk = entryPk;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
