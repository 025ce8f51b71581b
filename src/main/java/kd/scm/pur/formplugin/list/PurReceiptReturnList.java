/*
 * Configures the receipt return list over the same pur_receipt entity as the receipt list,
 * filtered to isreturn "1" and given the same "mal" authority filter. For batch returns it presets
 * the billdate common filter. It also replaces the list's data provider with
 * PurReceiptReturnListProvider so quantities and amounts display as absolute values.
 */
package kd.scm.pur.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pur.formplugin.PurCoreListPlugin;

public class PurReceiptReturnList extends PurCoreListPlugin {

	protected static final String  OPENSOURCE     = "opensource";
	
	@Override
	public void setFilter(SetFilterEvent e) {
    	super.setFilter(e); 
    	/* 逻辑过滤条件*/
    	e.getQFilters().add(new QFilter("isreturn","=","1"));
    	if("mal".equals(this.getView().getFormShowParameter().getAppId())) {
    		QFilter malFilter = (QFilter)DispatchServiceHelper.invokeBizService(
    				"scm", "mal", "MalGenericService", "getMalAuthorityFilter", 
    				new Object[] { RequestContext.get().getUserId(), "org.id", "pur_receipt" });
    		e.getQFilters().add(malFilter);
    	}
    }
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// The cast assumes the form was shown with a ListShowParameter, and lookup lists return
		// here with their default filters untouched.
		ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		if(listShowParameter.isLookUp()) {
			return;
		}
		FormShowParameter parameter =  this.getView().getFormShowParameter();
		Map<String,Object> param=parameter.getCustomParams();
		//批量退料时设置单据日期的默认过滤值
		if(null != param.get("opensource") ) {
			// Only the exact value "batchReturn" triggers the preset, and any other value leaves
			// the filters as they are.
			if(param.get("opensource").equals("batchReturn")) {
				List<FilterColumn> filterColumnList=args.getFilterContainerInitEvent().getCommonFilterColumns();
				for (FilterColumn fc : filterColumnList) {
					String fcname=fc.getFieldName();
					// Only the column named billdate gets the default value "13", which is passed
					// through unchanged.
					if(fcname.equals("billdate"))
						fc.setDefaultValue("13");
				}
			}
		}	
	}
    /**
     * 自定义ListDataProvider
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    	// Every page fetch and summary of this list then goes through the provider's overrides.
    	args.setListDataProvider(new PurReceiptReturnListProvider());
    }
}
