/*
 * Drives a delivery-note query-condition form that collects filter values and hands them back to
 * the view that opened it. When the form opens, it seeds the receiving org and joint channel from
 * the caller's "customfilter" parameters and fills a default delivery-date window. The "rcvorg"
 * picker is limited to orgs with inventory view permission on "pur_saloutstock". On the "query"
 * operation it checks the date range, packs the field values into a map, returns that map to the
 * parent and closes. The joint-channel field is shown and enabled only when a multi-system setup
 * is reported for the two checked entities.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * - 表单插件.<br>
 * - 发货单查询条件.<br>
 */
public final class PurSendQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * - initialize.
	 */
	public void initialize() {
		super.initialize();
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = (BasedataEdit) this.getControl("rcvorg");
		// Registering this instance routes rcvorg's picker event into beforeF7Select below.
		org.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setJointChannelDataVisibleAndEnable();
	}

	/**
	 * 设置对接渠道字段可见&可填，多系统对接时才显示
	 */
	private void setJointChannelDataVisibleAndEnable() {
		Collection<String> verifyEntityNumbers=new ArrayList<String>(16);
		verifyEntityNumbers.add("pur_order");
		verifyEntityNumbers.add("pur_saloutstock");
		boolean isEnable = PurJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
		// One flag drives both enable and visibility, so the field is never shown read-only or
		// hidden but editable.
		getView().setEnable(isEnable, new String[] { "jointchanneldata"});
		getView().setVisible(isEnable, new String[] { "jointchanneldata"});
	}


	/**
	 * - F7选择事件.<br>
	 * 
	 * @param args F7选择事件args.<br>
	 */
	public void beforeF7Select(BeforeF7SelectEvent args) {
		String fieldKey = args.getProperty().getName();
		switch (fieldKey) {
		// Only rcvorg has this listener registered, so the default branch just leaves other
		// pickers unfiltered.
		case "rcvorg":
			List<Long> prmOrgId = OrgUtil
					.getAllInvViewPermissionOrgs("pur_saloutstock");
			ListShowParameter params = (ListShowParameter) args.getFormShowParameter();
			params.getListFilterParameter().getQFilters().add(new QFilter("id", "in", prmOrgId));
			break;
		default:
			break;
		}
	}

	/**
	 * - 操作执行前事件.<br>
	 * 
	 * @param args 操作事件参数.<br>
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String oprtKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// An empty key returns before super.beforeDoOperation runs at the end of the method.
		if (oprtKey.isEmpty())
			return;
		switch (oprtKey) {
		case "query":
			IDataModel model = this.getModel();
			Object rcvOrg = model.getValue("rcvorg");
			Object splr = model.getValue("supplier");
			String pobillno = String.valueOf(model.getValue("pobillno"));
			Object matl = model.getValue("material");
			Object delidate = model.getValue("delidate");
			Object delidateFrom = model.getValue("delidatefrom");
			Object oOnlylookme = model.getValue("onlylookme");

			// Date.before is strict, so equal dates pass. With from = 10 March and to = 1 March,
			// the operation is cancelled and the form stays open.
			if (null != delidate && null != delidateFrom && ((Date) delidate).before((Date) delidateFrom)) {
				this.getView()
						.showMessage(ResManager.loadKDString("“预计到货日期从”不能晚于“预计到货日期至”。",
								"PurSendQueryPlugin_0", "scm-pur-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}

			// A null value becomes the text "null", which parses to false.
			boolean onlylookme = Boolean.parseBoolean(String.valueOf(oOnlylookme));
			
            String jointChannelId=null;
            // A channel picked on the form wins; otherwise the default id is used, which may
            // itself be null.
            DynamicObject jointchanneldata = model.getDataEntity().getDynamicObject("jointchanneldata");
            if(jointchanneldata !=null) {
            	jointChannelId=jointchanneldata.getString("id");
            }else {
            	jointChannelId=SystemJointChannelHelper.getDefaultJointChannelId();
            }

			Map<String, Object> returnData = new HashMap<String, Object>(16);
			// Base-data fields are returned as primary-key values, not as whole objects, with null
			// kept for empty fields.
			returnData.put("rcvorg", rcvOrg != null ? ((DynamicObject) rcvOrg).getPkValue() : null);
			returnData.put("supplier", splr != null ? ((DynamicObject) splr).getPkValue() : null);
			returnData.put("pobillno", pobillno);
			returnData.put("material", matl != null ? ((DynamicObject) matl).getPkValue() : null);
			// The bounds go through the same DateUtil start/end helpers that set the defaults in
			// afterCreateNewData.
			returnData.put("delidatefrom",
					delidateFrom != null ? DateUtil.getFormatStartDate((Date) delidateFrom) : null);
			returnData.put("delidate",
					delidate != null ? DateUtil.getFormatEndDate((Date) delidate) : null);
			returnData.put("onlylookme", onlylookme);
			returnData.put("jointchanneldata", jointChannelId);
			// The parent receives the map before this view closes; execution then breaks out and
			// still reaches super.beforeDoOperation.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		default:
			break;
		}
		super.beforeDoOperation(args);
	}

	/**
	 * - CreateNewData.<br>
	 * 
	 * @param e EventObject.<br>
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// "customfilter" is read only when the caller put a Map there; any other value is ignored.
		Object customfilter = this.getView().getFormShowParameter().getShowParameter().getCustomParams()
				.get("customfilter");
		Long pkId = null;
		String jointChannelId=null;
		if (customfilter instanceof Map) {
			Object purorgid = ((Map) customfilter).get("purorgid");
			if (purorgid != null) {
				// The id may arrive as any object; its text must parse as a long, or
				// NumberFormatException is thrown.
				pkId = Long.valueOf(purorgid.toString());
				this.getModel().setValue("rcvorg", pkId);
			}
			Object paramJoint = ((Map) customfilter).get("jointchanneldata");
			if(paramJoint != null) {
				jointChannelId= paramJoint.toString();
			}
		}
		// If neither the caller nor the default supplies a channel, the field is left unset.
		if (jointChannelId==null) {
		  jointChannelId=SystemJointChannelHelper.getDefaultJointChannelId();}
		  
		if (jointChannelId != null) {
			this.getModel().setValue("jointchanneldata", jointChannelId);
		}
		Date now = TimeServiceHelper.now();
		// The window runs from two months back to one month ahead, e.g. now = 15 May gives 15
		// March to 15 June, each bound passed through DateUtil's formatting.
		this.getModel().setValue("delidatefrom",
				DateUtil.getFormatStartDate(DateUtil.addMonth(now, -2)));
		this.getModel().setValue("delidate",
				DateUtil.getFormatEndDate(DateUtil.addMonth(now, 1)));
		// Clears the dirty flag after the programmatic defaults, so they do not count as user
		// edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * - propertyChanged.<br>
	 * 
	 * @param e PropertyChangedArgs.<br>
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Every field change also resets the flag, keeping the model marked unchanged.
		this.getModel().setDataChanged(false);
	}

}
