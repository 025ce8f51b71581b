// Stand-in for the form platform: a filter grid whose condition the user edits.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private FilterCondition condition = new FilterCondition();
    private String entityNumber;
    private List<Map<String, Object>> fieldColumns = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<String> filterFields = new ArrayList<>();

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public void setFieldColumns(List<Map<String, Object>> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterFields(List<String> filterFields) {
        this.filterFields = filterFields;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** The grid's current condition. */
    public static class FilterGridState {

        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
