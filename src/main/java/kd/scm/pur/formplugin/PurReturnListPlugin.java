/*
 * For the purchase return list, the common billdate filter is given the default "13" when the list
 * is opened with the custom param opensource equal to batchReturn. Lookup lists are left alone.
 * Data loading is handed to PurReturnListPluginProvider.
 */
package kd.scm.pur.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;

/**
 * 列表打开时设置默认过滤条件
 *
 */ 

public class PurReturnListPlugin extends PurFilterInitListPlugin {
	protected final static String OPENSOURCE = "opensource" ;
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter=(ListShowParameter) this.getView().getFormShowParameter();
		// Lookup lists keep the inherited default filters and skip the preset below.
		if(listShowParameter.isLookUp()){
			return ;
		} 
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> param= parameter.getCustomParams();
		if(null!=param.get(OPENSOURCE)&&param.get(OPENSOURCE).equals( "batchReturn" )){
			List<FilterColumn>filterColumnList=args.getFilterContainerInitEvent().getCommonFilterColumns();
			for(FilterColumn fc:filterColumnList){
				String fcname=fc.getFieldName();
				// Only the billdate column gets the default; all other columns keep theirs.
				if(fcname.equals("billdate"))
				fc.setDefaultValue("13");
			}
		}
	}
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new PurReturnListPluginProvider());
	}
}
