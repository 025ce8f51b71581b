// Stand-in for the form platform: the parameters of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final List<QFilter> customFilter = new ArrayList<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public List<QFilter> getCustomFilter() {
        return customFilter;
    }
}
