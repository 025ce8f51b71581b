// Stand-in for the form platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The distinct bill ids of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        forEach(row -> ids.add(row.getPrimaryKeyValue()));
        return ids.toArray();
    }
}
