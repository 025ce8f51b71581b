/*
 * Pre-fills the list's common filter columns from custom parameters handed over by the opening
 * form, and replaces the list's data provider with MateriaListDataProvider. filterContainerInit
 * reads fromdate, todate, billstatus and purOrgId once, then walks the common filter columns and
 * matches each by field name.
 */
package kd.scm.pur.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.provider.MateriaListDataProvider;

/**
 * @description 带入默认过滤条件
 */
public class PurFilterInitListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null != showParam) {
            Map<String, Object> customeParams = showParam.getCustomParams();
            Object fromdate = customeParams.get("fromdate");
            Object todate = customeParams.get("todate");
            Object billstatus = customeParams.get("billstatus");
            Object purOrgId = customeParams.get("purOrgId");
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                // The bill date column gets a two-value range only when both ends are present; if
                // either date is missing the column keeps its own default.
                if ("billdate".equals(fieldName) && null != fromdate && null != todate) {
                    commonFilterColumn.setDefaultValues(new Object[]{fromdate, todate});
                } else if ("billstatus".equals(fieldName) && billstatus != null) {
                    // The status parameter is a comma-separated string, so "A,B" becomes the two
                    // default values "A" and "B".
                    commonFilterColumn.setDefaultValues(billstatus.toString().split(","));
                } else if ("org.name".equals(fieldName) && purOrgId != null) {
                    // Only the presence of purOrgId is tested here; its value does not reach the
                    // column.
                    commonFilterColumn.setDefaultValues(new Object[]{""});
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Runs before every list data load, so each load uses the replacement provider.
        args.setListDataProvider(new MateriaListDataProvider());
    }
}
