/*
 * Sets up the purchase request list. It supplies MateriaListDataProvider as the list's data
 * provider and hides "tblclose" when a "status" custom parameter is present, while the
 * beforeBindData and afterDoOperation overrides only call their base methods.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.provider.MateriaListDataProvider;

/**
 * 采购申请 列表插件对象
 */
public class PurRequestListPlugin  extends AbstractListPlugin{
		
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

	}
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MateriaListDataProvider());
    }
	
	 @Override
	    public void afterBindData(EventObject e) {
	    	super.afterBindData(e);
	    	FormShowParameter fsp = this.getView().getFormShowParameter();
	        // Any non-null value hides the button, and its content is not checked.
	        if (null != fsp.getCustomParam("status")) {
	            this.getView().setVisible(Boolean.FALSE, new String[] { "tblclose" });
	        } 
	    }

}
