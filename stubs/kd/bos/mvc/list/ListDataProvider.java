// Stand-in for the form platform: reads a list's rows (and column totals) from the in-memory database.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListDataProvider {

    private String entityId;
    private String selectFields = "id";
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<String> summaryFields = new ArrayList<>();

    /** What to read: set by the list before it asks for rows. */
    public void setQuery(String entityId, String selectFields, List<QFilter> qFilters, String orderBy, List<String> summaryFields) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
        this.summaryFields = summaryFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The rows from startRow, at most pageSize of them (all when pageSize is 0). */
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection all = Store.query(entityId, selectFields, qFilters.toArray(new QFilter[0]), orderBy, 0, true);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = startRow; i < all.size() && (pageSize <= 0 || i < startRow + pageSize); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** The total of each summary column over all rows. */
    public List<SummaryResult> getSummaryResults() {
        DynamicObjectCollection all = Store.query(entityId, selectFields, qFilters.toArray(new QFilter[0]), null, 0);
        List<SummaryResult> results = new ArrayList<>();
        for (String field : summaryFields) {
            String column = field;
            for (String selected : selectFields.split(",")) {
                if (selected.trim().endsWith("." + field)) {
                    column = selected.trim();
                }
            }
            results.add(new SummaryResult(field, new NumberPrecision(Store.sum(all, column))));
        }
        return results;
    }
}
