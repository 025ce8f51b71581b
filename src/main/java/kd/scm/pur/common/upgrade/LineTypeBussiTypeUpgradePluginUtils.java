/*
 * Fills blank business types and line types on legacy purchase documents with the default entries.
 * Each public method names one document entity and hands it to the shared upgrade. That method
 * fetches the default business type and line type, fills blank header and row values, saves the
 * changed bills at once and appends their count to info.
 */
package kd.scm.pur.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行类型、业务类型旧数据升级：表头 businesstype 为空的单据填默认业务类型（bd_biztype 中 isdefault 为是），
 * 分录 materialentry.linetype 为空的行填默认行类型（bd_linetype 中 isdefault 为是）
 */
public class LineTypeBussiTypeUpgradePluginUtils {

    public static boolean upgradeOrderData(StringBuilder info, String dbKey) {
        return upgrade("pur_order", info);
    }

    public static boolean upgradeReceiptData(StringBuilder info, String dbKey) {
        return upgrade("pur_receipt", info);
    }

    public static boolean upgradeInstockData(StringBuilder info, String dbKey) {
        return upgrade("pur_instock", info);
    }

    public static boolean upgradePurReturnData(StringBuilder info, String dbKey) {
        return upgrade("pur_return", info);
    }

    public static boolean upgradeCheckData(StringBuilder info, String dbKey) {
        return upgrade("pur_check", info);
    }

    public static boolean upgradeInvioceData(StringBuilder info, String dbKey) {
        return upgrade("pur_invoice", info);
    }

    private static boolean upgrade(String entity, StringBuilder info) {
        QFilter[] isDefault = new QFilter("isdefault", "=", Boolean.TRUE).toArray();
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache("bd_biztype", isDefault);
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", isDefault);
        // Both defaults are required. If either is missing, the method reports it and returns
        // false before loading any bill.
        if (bizType == null || lineType == null) {
            info.append(ResManager.loadKDString("没有默认的业务类型或行类型，无法升级。",
                    "LineTypeBussiTypeUpgradePluginUtils_0", "scm-pur-common"));
            return false;
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "businesstype,materialentry.linetype", null)) {
            // changed starts true for a blank header and becomes true for any blank row, so a bill
            // is saved and counted once however many fields it gets.
            boolean changed = bill.getDynamicObject("businesstype") == null;
            if (changed) {
                bill.set("businesstype", bizType.getPkValue());
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (row.getDynamicObject("linetype") == null) {
                    row.set("linetype", lineType.getPkValue());
                    changed = true;
                }
            }
            if (changed) {
                bills.add(bill);
            }
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // The count is bills, not rows: one bill with a blank header and three blank rows counts
        // as 1.
        info.append(ResManager.loadKDString("已升级{0}张单据。", "LineTypeBussiTypeUpgradePluginUtils_1",
                "scm-pur-common", bills.size()));
        return true;
    }
}
