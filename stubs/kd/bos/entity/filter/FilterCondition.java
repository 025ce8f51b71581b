// Stand-in for the form platform: the rows of a filter grid (field, compare type, value).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<Object[]> filterRow = new ArrayList<>();

    /** Each row is {fieldName, compareType, value}. */
    public List<Object[]> getFilterRow() {
        return filterRow;
    }
}
