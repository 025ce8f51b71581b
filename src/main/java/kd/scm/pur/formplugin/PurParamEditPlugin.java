/*
 * Drives the purchase parameter form: it ties the integration link field iscblink to the chosen
 * ERP system in connecterp, shows or hides panels by configuration, and fills defaults. On load,
 * afterCreateNewData and afterBindData set defaults, visibility and whether the two link fields
 * may be edited. On edit, propertyChanged reacts field by field. A change of connecterp opens a
 * confirm, and its answer arrives later in confirmCallBack, which either clears iscblink or
 * restores the old value. When the page is released, the stored parameters are written back to the
 * matching data channel records, and the first of them is made the default.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.common.PurIscSchemaImportUtils;

/**
 * 参数维护表单界面插件
 * 
 */
public class PurParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static Log log = LogFactory.getLog(PurParamEditPlugin.class);

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// Registering here makes beforeF7Select run before the iscblink lookup opens; the null
		// check lets the form load when that control is absent from the layout.
		BasedataEdit iscblink = this.getView().getControl("iscblink");
		if (iscblink != null) {
			iscblink.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The three bill status defaults are filled only when ApiConfigUtil reports this config,
		// while the isautoreceive default below runs in every case.
		if (ApiConfigUtil.hasCQScmConfig()) {
			setBarValue();
		}
		// 开启自动收货确认且单据类型为空时，默认为收货单
		DynamicObject dataEntity = this.getModel().getDataEntity();
		boolean isautoreceive = dataEntity.getBoolean("isautoreceive");
		String autocreatebilltype = dataEntity.getString("autocreatebilltype");
		if (isautoreceive) {
			if (autocreatebilltype == null || autocreatebilltype.isEmpty()) {
				this.getModel().setValue("autocreatebilltype", "receiptbill");
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The three EAS invoice panels are shown only when an EAS configuration exists and are
		// hidden otherwise, so the form matches the current setup each time data is bound.
		if (null != ApiConfigUtil.getEasConfig()) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "easapinvoiceflex" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexenable_easap" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelaptax" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "easapinvoiceflex" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexenable_easap" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelaptax" });
		}
		// Both calls read the bound entity, so they must run after binding rather than at
		// creation.
		setBarVisiable();
		setConnectErpEnable();
	}

	private void setConnectErpEnable() {
		// The 16 is only an initial capacity; three bill entity numbers are passed to the check.
		Collection<String> verifyEntityNumbers = new ArrayList<String>(16);
		verifyEntityNumbers.add("pur_order");
		verifyEntityNumbers.add("pur_receipt");
		verifyEntityNumbers.add("pur_instock");

		// When checkMultiJointSystem returns true for these bills, connecterp and iscblink are
		// locked; when it returns false, both stay editable.
		boolean isEnable = PurJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
		this.getView().setEnable(!isEnable, new String[] { "connecterp", "iscblink" });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataEntityProperty dataEntityProperty = beforeF7SelectEvent.getProperty();
		String propertyName = dataEntityProperty.getName();
		// Only the iscblink lookup is handled here; any other F7 opens without the extra filter.
		if ("iscblink".equals(propertyName)) {
			String connecterp = this.getModel().getDataEntity().getString("connecterp");
			if (connecterp != null && !connecterp.trim().isEmpty()) {
				// 根据对接的系统设置数据库类型
				String data_base_type = "self";
				// The ERP code picks the database_type that the link list is filtered on: "eas"
				// and "k3cloud" map to themselves, while "0" and every other value map to "self".
				// For example, connecterp "k3cloud" lists only links whose database_type is
				// k3cloud.
				switch (connecterp) {
					case "0" :
						data_base_type = "self";
						break;
					case "eas" :
						data_base_type = "eas";
						break;
					case "k3cloud" :
						data_base_type = "k3cloud";
						break;
					default :
						data_base_type = "self";
						break;
				}
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("database_type", QCP.equals, data_base_type));
			} else {
				// With no ERP system chosen the lookup is cancelled, so a link can never be picked
				// before its system.
				beforeF7SelectEvent.setCancel(true);
			}

		}
	}

	/**
	 * The flexpanelap3 panel shows only when connecterp is exactly "0"; null or any other code
	 * hides it.
	 */
	private void setBarVisiable() {
		String connecterp = this.getModel().getDataEntity().getString("connecterp");
		if ("0".equals(connecterp)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap3" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap3" });
		}
	}

	/**
	 * 连接系统为"0"时设置单据状态默认值
	 */
	private void setBarValue() {
		String connecterp = this.getModel().getDataEntity().getString("connecterp");
		if ("0".equals(connecterp)) {
			this.getModel().setValue("recbillstatus", "A");
			this.getModel().setValue("insbillstatus", "A");
			this.getModel().setValue("acceptbillstatus", "A");
		}
	}

	/**
	 * The name checks below are separate ifs, so one event can go through several branches. A
	 * setValue made outside beginInit/endInit can raise this event again for the field it sets.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("connecterp".equals(name)) {
			// Only the first change entry is read for connecterp, and the old value is passed on
			// so that a declined confirm can restore it.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			connectErpChange(oldValue, newValue);
			// Statuses and the panel are refreshed at once from the new value, before the user has
			// answered the confirm.
			setBarValue();
			setBarVisiable();
		}
		if ("iscblink".equals(name)) {
			setBarValue();
			setBarVisiable();
		}
		// Every change entry is visited, and each keeps its own rowIndex for the restore below.
		ChangeData[] changeSets = e.getChangeSet();
		for (ChangeData changeSet : changeSets) {
			int rowIndex = changeSet.getRowIndex();

			Object oldValue = changeSet.getOldValue();
			Object newValue = changeSet.getNewValue();
			// 单据状态不让清空，value还原成oldValue
			if ("insbillstatus".equals(name) || "recbillstatus".equals(name) || "createuserstrategy".equals(name)
					|| "acceptbillstatus".equals(name)) {
				// Clearing one of these four fields puts the old value back on the same row; for
				// example, emptying recbillstatus when it held "A" sets it back to "A".
				if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
					this.getModel().setValue(name, oldValue, rowIndex);
				}
			}

			if ("isautoreceive".equals(name)) {
				// Switching isautoreceive on forces autocreatebilltype to receiptbill, even over
				// another chosen type, while switching it off leaves the type as it is.
				boolean isautoreceive = (boolean) newValue;
				if (isautoreceive) {
					this.getModel().setValue("autocreatebilltype", "receiptbill");
				}
			}

			// 启用收票云为否时收票云版次设为xh
			if ("isenableinvcloud".equals(name)) {
				boolean isenableinvcloud = (boolean) newValue;
				if (!isenableinvcloud) {
					this.getModel().setValue("invoicecloudxh", "xh");
				}

			}

		}

		/* 收票云版次选为亚马逊时自动导入脚本 */
		if ("invoicecloudxh".equals(name)) {
			// The script import runs only when invoice cloud is enabled and the new value is
			// "aws", and it runs again on each such change.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			boolean isenableinvcloud = this.getModel().getDataEntity().getBoolean("isenableinvcloud");
			if (isenableinvcloud) {
				if ("aws".equals(newValue)) {
					PurIscSchemaImportUtils util = new PurIscSchemaImportUtils();
					util.decompressionFileAndImport("SRM_AWS/ISC_APIC_SCRIPT.zip");
				}
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
		String customValue = messageBoxClosedEvent.getCustomVaule();
		// Acts only on the connecterp confirm, and only when its custom value, the JSON map, is
		// present. A Yes result clears iscblink so that a link chosen for the earlier system
		// doesn't stay with the new one. Any other result restores the old connecterp.
		if ("connecterpchangeconfirm".equalsIgnoreCase(callBackId) && customValue != null && !customValue.isEmpty()) {
			Map<String, String> confirmMap = (Map<String, String>) SerializationUtils.fromJsonString(customValue,
					Map.class);
			if (MessageBoxResult.Yes.equals(messageBoxResult)) {
				clearIscLink();
			} else {
				setValueConnectErp(confirmMap.get("oldValue"));
			}
		}
	}

	/**
	 * A null new value clears iscblink without asking. Otherwise both values travel as JSON in the
	 * confirm's custom value, and confirmCallBack reads oldValue back from it (null when no system
	 * was chosen before).
	 */
	private void connectErpChange(Object oldValue, Object newValue) {
		if (newValue != null) {

			String message = ResManager.loadKDString("切换\"连接ERP系统\"会对现连接系统未完成的订单造成数据错乱，请确认ERP中所有订单执行完毕后再进行切换。请确认是否继续操作？",
					"", "", new Object[0]);
			Map<String, String> confirmMap = new HashMap<String, String>(1);
			confirmMap.put("newValue", newValue.toString());
			confirmMap.put("oldValue", oldValue == null ? null : oldValue.toString());
			// The confirm's answer comes in a later call, so the JSON custom value is what carries
			// the old and new values over to confirmCallBack.
			this.getView().showConfirm(message, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("connecterpchangeconfirm", this), null,
					SerializationUtils.toJsonString(confirmMap));
		} else {
			clearIscLink();
		}
	}

	private void clearIscLink() {
		// Inside beginInit/endInit the null is set without raising propertyChanged, and updateView
		// pushes the cleared value to the control.
		this.getModel().beginInit();
		this.getModel().setValue("iscblink", null);
		this.getView().updateView("iscblink");
		this.getModel().endInit();
	}

	/**
	 * Restoring connecterp inside beginInit/endInit keeps propertyChanged from running
	 * connectErpChange again and showing the same confirm a second time; the bill-status panel
	 * then follows the restored value.
	 */
	private void setValueConnectErp(Object valueConnectErp) {
		this.getModel().beginInit();
		this.getModel().setValue("connecterp", valueConnectErp);
		this.getView().updateView("connecterp");
		this.getModel().endInit();
		setBarVisiable();
	}

	/**
	 * 保存对接系统对应的连接配置到对接系统基础资料
	 */
	private void linkSaveIscLink() {

		// Both values come through ParamUtil for the purchase parameter id, not from this form's
		// model.
		Object connecterpParam = ParamUtil.getParamObj(ParamUtil.PUR_PARAM_ID, "connecterp");
		Object iscLinkParam = ParamUtil.getParamObj(ParamUtil.PUR_PARAM_ID, "iscblink");
		if (connecterpParam != null && !connecterpParam.toString().isEmpty()) {
			// 查询当前对接系统的数据通道,将参数页面的连接配置保存到当前对接系统对应基础资料
			DynamicObject[] scdatachannle = BusinessDataServiceHelper.load("pbd_scdatachannel", "isclink,isdefault",
					new QFilter[] { new QFilter("connecterp", QCP.equals, connecterpParam) });

			if (iscLinkParam != null) {
				for (DynamicObject data : scdatachannle) {
					// The link parameter is read as a map, and only its id entry is used.
					data.set("isclink_id", ((Map<String, String>) iscLinkParam).get("id"));
				}
			}
			SRMStoreDataTraceHelper.saveStoreData(scdatachannle);
			// 保存后再将第一条数据通道设置为默认
			if (scdatachannle != null && scdatachannle.length > 0) {
				// Only the first loaded channel is passed to setdefaultchannel, and only after the
				// save, so the operation works on the updated records.
				OperationServiceHelper.executeOperate("setdefaultchannel", "pbd_scdatachannel",
						new Object[] { scdatachannle[0].getPkValue() }, OperateOption.create());
			}
		}

	}

	/**
	 * Runs whenever the page is released, whether or not anything on the form was changed.
	 */
	@Override
	public void pageRelease(EventObject e) {
		/* 页面释放时，将参数中的连接配置同步到当前对接系统的数据通道 */
		linkSaveIscLink();

	}

}
