/*
 * Adapts a bill's invoice fields to whether its organisation has invoice cloud configuration, and
 * handles the viewinvoice operation by opening the invoice cloud list. afterBindData sets field
 * visibility each time data is bound. afterDoOperation sends viewinvoice to showInvoiceList, which
 * needs an org and at least one serial number before it calls InvoiceCloudHelper.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.invcloud.InvoiceCloudHelper;

/**
 * 发票云编辑插件
 * 
 *
 */
public class PurInvoiceCloudEditPlugin extends AbstractBillPlugIn {
	/**
	 * 查看发票
	 */
	private static final String BTN_VIEWINVOICE = "viewinvoice";

	/**
	 * With invoice cloud the view button and check status are shown and the attachment and serial
	 * number fields are hidden; without it the reverse holds.
	 */
	private void setVisible(boolean isInvCloud) {
		this.getView().setVisible(isInvCloud, BTN_VIEWINVOICE);
		this.getView().setVisible(isInvCloud, "invcheckstatus");
		this.getView().setVisible(!isInvCloud, "invattachment");
		this.getView().setVisible(!isInvCloud, "invserialnum");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		setVisible(InvoiceCloudHelper.hasInvCloudConfig(org));
		super.afterBindData(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The operation key comes from the event source cast to AbstractOperate; any key other
		// than viewinvoice is ignored.
		String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		switch (operateKey) {
		case BTN_VIEWINVOICE:
			showInvoiceList();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击查看发票列表
	 */
	protected void showInvoiceList() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// An empty org stops here with an error, because the invoice list is opened for the bill's
		// organisation.
		if (org == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1",
							"scm-pur-formplugin", new Object[0]));
			return;
		}
		Set<String> serialNos = getAllSerialNos();
		// When no row carries a non-blank serial number, only a tip is shown and no list opens.
		if (serialNos.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先导入发票。", "AbstractImportInvoicePlugin_2",
							"scm-pur-formplugin", new Object[0]));
			return;
		}
		InvoiceCloudHelper.showInvoiceList(this, this.getModel(), serialNos, "viewInvoiceList");
	}

	/**
	 * Collecting into a set means rows sharing an invserialnum are passed to the invoice list
	 * once; rows with a blank invserialnum are left out.
	 */
	private Set<String> getAllSerialNos() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObjectCollection dynamicObjectCols = model.getEntityEntity(getEntryentitykey());
		// An empty entry collection returns an empty set at once, which showInvoiceList turns into
		// the import tip.
		if (dynamicObjectCols.isEmpty()) {
			return new HashSet<String>(8);
		}
		Set<String> serialNos = new HashSet<String>(8);
		for (DynamicObject dynamicObject : dynamicObjectCols) {
			String serialNo = dynamicObject.getString("invserialnum");
			if (StringUtils.isNotBlank(serialNo)) {
				serialNos.add(serialNo);
			}
		}
		return serialNos;
	}

	private String getEntryentitykey() {
		return "entryentity";
	}

}
