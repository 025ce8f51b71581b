// Stand-in for the form platform: turns a filter grid's condition into a query filter (null when it has no rows).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = null;
        for (Object[] row : condition.getFilterRow()) {
            QFilter next = new QFilter((String) row[0], (String) row[1], row[2]);
            qFilter = qFilter == null ? next : qFilter.and(next);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
