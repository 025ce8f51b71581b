/*
 * Filters the purchase check bill list to rows whose origin is "2", plus rows whose origin is "1"
 * only once they are audited.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 采购核对单列表插件
 */
public class PurCheckListPlugin extends PurFilterInitListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> arrayList = e.getQFilters();
        arrayList.add(new QFilter("origin", "=", "2")
                .or(new QFilter("origin", "=", "1").and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()))));
    }

    /**
     * These empty overrides do not call super, so the inherited handlers for new data and toolbar
     * clicks do not run on this list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }
}
