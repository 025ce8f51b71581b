/*
 * Runs one-off data upgrades from buttons on a form. Each button key maps to one upgrade method in
 * LineTypeBussiTypeUpgradePluginUtils or DataUpgradePluginUtils, called with the pur database key;
 * the method writes progress text into a shared StringBuilder and returns success or failure.
 * registerListener must attach click listeners to all eleven buttons, or click never sees them. On
 * failure the collected text is shown as a tip; on success a fixed message is shown.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;
import kd.scm.pur.common.upgrade.LineTypeBussiTypeUpgradePluginUtils;

/**
 * 单据行类型和业务类型升级插件
 * 
 *
 */
public class PurLinetypeBusitypeUpgradePlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(
				new String[] { "purorderupgarde", "purreceiptupgarde", "purinstockupgarde", "purreturnupgarde",
						"purcheckupgarde", "purinvioceupgarde", "discounttypeupgarde", "actcheckupgarde",
						"purstockorgupgarde", "purinvchecknoupgarde", "purinvinvoiceupgarde" });
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String clickKey = control.getKey();
		// Only the six line type and business type upgrades are gated: when
		// ApiConfigUtil.hasCQScmConfig is false they show a tip and stop, while the other five
		// buttons always proceed.
		if ("purorderupgarde".equals(clickKey) || "purreceiptupgarde".equals(clickKey)
				|| "purinstockupgarde".equals(clickKey) || "purreturnupgarde".equals(clickKey)
				|| "purcheckupgarde".equals(clickKey) || "purinvioceupgarde".equals(clickKey)) {
			if (!ApiConfigUtil.hasCQScmConfig()) {
				this.getView().showTipNotification(ResManager.loadKDString("只升级星瀚，EAS和星空不升级",
						"PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-formplugin", new Object[0]));
				return;
			}
		}
		// The upgrade methods fill this buffer; it is shown to the user only when the upgrade
		// fails.
		StringBuilder pProcessInfo = new StringBuilder();
		// Starts false, so a key that hits the default branch is reported as a failure with an
		// empty tip.
		boolean upgradeResult = false;
		String dbKey = "pur";
		switch (clickKey) {
		case "purorderupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeOrderData(pProcessInfo, dbKey);
			break;
		case "purreceiptupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeReceiptData(pProcessInfo, dbKey);
			break;
		case "purinstockupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInstockData(pProcessInfo, dbKey);
			break;
		case "purreturnupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData(pProcessInfo, dbKey);
			break;
		case "purcheckupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeCheckData(pProcessInfo, dbKey);
			break;
		case "purinvioceupgarde":
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData(pProcessInfo, dbKey);
			break;
		// 折扣类型升级
		case "discounttypeupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradeDiscounttype(dbKey, pProcessInfo, null);
			break;
		// 实际价格、实际金额对账方案升级
		case "actcheckupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradeActcheckpriceOrAmount(dbKey, pProcessInfo, null);
			break;
		// 采购库存组织升级
		case "purstockorgupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradePurStockOrg(dbKey, pProcessInfo);
			break;
		// 发票勾稽升级
		case "purinvchecknoupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceCheckNo(dbKey, pProcessInfo, null);
			break;
		case "purinvinvoiceupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceInvoiceType(dbKey, pProcessInfo);
			break;
		default:
			break;
		}
		// A false result shows whatever the upgrade wrote, e.g. a progress or error message,
		// instead of the success text.
		if (!upgradeResult) {
			this.getView().showTipNotification(pProcessInfo.toString());
		} else {
			this.getView()
					.showSuccessNotification(ResManager.loadKDString("旧数据升级执行完毕",
							"PurLinetypeBusitypeUpgradePlugin_1", "scm-pur-formplugin", new Object[0]));
		}
	}

}
