/*
 * Changes how a sales outbound bill opens and shows. Before opening, a stored bill whose
 * tarbilltype is "2" is opened with the pur_accept_apply form instead. After binding, the
 * auto-receive bill number is shown only when the purchase parameter isautoreceive is on, and the
 * dsbillno field only when the first entry has a value.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 销售出库表单界面插件
 */
public class PurSaloutstockEditPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		BillShowParameter bsp = (BillShowParameter) e.getFormShowParameter();
		Object pkId = bsp.getPkId();
		// A new bill has no pkId, so it opens as the requested form without a query.
		if (pkId == null) {
			return;
		}
		QFilter qf = new QFilter("id", QCP.equals, pkId);
		DynamicObject queryOne = QueryServiceHelper.queryOne("scp_saloutstock", "id,tarbilltype", new QFilter[]{qf} );
		// A missing record gives null, which leaves the form id unchanged.
		String tarbilltype = queryOne == null ? null : queryOne.getString("tarbilltype");
		// 目标单据类型为2时改用验收申请单打开
		if ("2".equals(tarbilltype)) {
			bsp.setFormId("pur_accept_apply");
			e.getFormShowParameter().setFormId("pur_accept_apply");
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (getIsAutoReceive()) {
			this.getView().setVisible(true, new String[] { "autorecbillno" });
		} else {
			this.getView().setVisible(false, new String[] { "autorecbillno" });
		}
		// 跨境代收货号
		this.getView().setVisible(checkDSNoVisible(), new String[] { "dsbillno" });
	}

	/**
	 *
	 * @return 获取参数中是否开启自动收货设置
	 */
	private static Boolean getIsAutoReceive() {
		// The stored value is read through its string form, so only the text "true", in any letter
		// case, gives true; when no value is stored the result is false.
		Object isAutoReceive = ParamUtil.getParamObj(ParamUtil.PUR_PARAM_ID, "isautoreceive");
		if(isAutoReceive != null) {
			return Boolean.valueOf(String.valueOf(isAutoReceive));
		}
		return false;
	}

	/**
	 * 判断是否显示跨境代收货号字段
	 */
	private Boolean checkDSNoVisible() {
		try {
			// Only the first material entry row decides. A blank dsbillno hides the field, and any
			// runtime error while reading it is saved as a warning and also hides it.
			DynamicObject dyn = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry").get(0);
			String dsbillno = dyn.getString("dsbillno");
			return dsbillno.trim().isEmpty() ? false : true;
		} catch (RuntimeException exception) {
			SRMStoreExceptionTraceHelper.saveWarnData(exception);
			return false;
		}
	}
}
