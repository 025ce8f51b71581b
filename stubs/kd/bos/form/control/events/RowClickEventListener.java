// Stand-in for the form platform: listens to entry-grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent event) {
    }

    default void entryRowDoubleClick(RowClickEvent event) {
    }
}
