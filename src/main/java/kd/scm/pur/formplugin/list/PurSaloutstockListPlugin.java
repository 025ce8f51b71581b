/*
 * Narrows the list to rows whose tarbilltype is not "2", and this filter is added to the ones the
 * base setFilter already placed.
 */
package kd.scm.pur.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

//采购发货单列表
public final class PurSaloutstockListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filterArrayList = e.getQFilters();
		QFilter qf = new QFilter("tarbilltype", "<>", "2");
		filterArrayList.add(qf);
	}
	
}
