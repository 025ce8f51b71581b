/*
 * Fills the apbillbotprule dropdown of the financial parameter form with the conversion rules from
 * im_purinbill to ap_finapbill, each option labelled with the rule name and keyed by the rule id.
 * It runs once, when new data is created.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 *
 * 财务参数设置插件
 *
 */

public final class PurInvoiceBillParamPlugin  extends AbstractFormPlugin {
	private static final String IM_PURINBILL = "im_purinbill";
	private static final String AP_FINAPBILL = "ap_finapbill";

	@Override  
	public void afterCreateNewData(EventObject e) {  
		super.afterCreateNewData(e);  
		initDefaultApbillbotprule();
	}

	/**
	 * 初始化应付单转换规则下拉项
	 */
	private void initDefaultApbillbotprule(){
		// Every rule defined between the purchase in-stock bill and the payable bill becomes a
		// candidate option.
		List<ConvertRuleElement> ruleList=ConvertMetaServiceHelper.loadRules(IM_PURINBILL, AP_FINAPBILL);
		ComboEdit apbillbotpruleAp = (ComboEdit) this. getControl("apbillbotprule");


		MainEntityType purParam = EntityMetadataCache.getDataEntityType("pur_invoice_billparam");
		List<ComboItem> comboItemList=new ArrayList<>();
			DynamicProperty apbillbotprulePro = purParam.getProperty("apbillbotprule");
			// Options are built only when pur_invoice_billparam has an apbillbotprule property
			// whose combo items are non-null; those metadata items gate the loop but are not
			// copied into the dropdown.
			if (apbillbotprulePro != null) {
				// The cast assumes the property is a ComboProp; any other property type throws
				// ClassCastException.
				List<ValueMapItem> comboItems = ((ComboProp) apbillbotprulePro).getComboItems();
				if (comboItems!=null){
					for (ConvertRuleElement rule : ruleList) {
						comboItemList.add(new ComboItem(rule.getName(), rule.getId()));
					}
				}

			}

            // Without the control the built list is dropped; if the gate above failed, the control
            // gets an empty option list.
            if (apbillbotpruleAp!=null)
            {
                apbillbotpruleAp.setComboItems(comboItemList);
            }

	}
}
