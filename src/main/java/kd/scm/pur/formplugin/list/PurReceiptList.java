/*
 * Configures the receipt list by restricting it to rows with isreturn "0". When the list is opened
 * under the "mal" app, it adds an authority filter from a dispatched service and, if
 * getDefaultMalVersion is true, replaces the caption. It also hides "tblclose" whenever a "status"
 * custom parameter is passed.
 */
package kd.scm.pur.formplugin.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.pur.formplugin.PurCoreListPlugin;

public class PurReceiptList extends PurCoreListPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if ("mal".equals(this.getView().getFormShowParameter().getAppId()) && MalOrderParamUtil.getDefaultMalVersion()) {
			this.getView().executeClientCommand("setCaption", new Object[] { ResManager.loadKDString("收货查询", "PurReceiptList_0", "scm-mal-formplugin", new Object[0]) });
		}
	}
	
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	FormShowParameter fsp = this.getView().getFormShowParameter();
        // Any non-null "status" value hides the button, and its content is not checked.
        if (null != fsp.getCustomParam("status")) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "tblclose" });
        } 
    }
   
	@Override
	public void setFilter(SetFilterEvent e) {
    	super.setFilter(e);    	
    	/* 列表默认添加收货过滤条件*/
    	e.getQFilters().add(new QFilter("isreturn","=","0"));  
    	if("mal".equals(this.getView().getFormShowParameter().getAppId())) {
    		// The remote service receives the current user id, the org field path and the entity
    		// key, and its result is cast to QFilter and added alongside the isreturn filter.
    		QFilter malFilter = (QFilter)DispatchServiceHelper.invokeBizService(
    				"scm", "mal", "MalGenericService", "getMalAuthorityFilter", 
    				new Object[] { RequestContext.get().getUserId(), "org.id", "pur_receipt" });
    		e.getQFilters().add(malFilter);
    	}
    }
}
