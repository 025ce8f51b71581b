/*
 * Turns a purchase invoice into a payable bill. singleToApBill first asks checkCanPush whether the
 * invoice may be pushed, then creates and saves the payable bill, copying the mapped extra fields.
 * Finally it calls markPushed, which records the link and marks every invoice row as pushed.
 * markPushed must run after the payable bill is saved, since it uses the new bill's primary key.
 */
package kd.scm.pur.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 发票签收单（pur_invoice）生成下游单据。
 * 发票字段：org、supplier、billno、sumtaxamount（价税合计）、cfmstatus、entryentity1.isentrypay（"1" 已生成下游单据）。
 * 应付单 ap_finapbill：org、supplier、bizdate、sourcebillno、pricetaxtotal，以及扩展字段。
 */
public class PurInvoiceHelper {

    /**
     * 由一张发票生成应付单；成功返回空串，否则返回原因
     */
    public static String singleToApBill(DynamicObject invoice, Map<String, String> extFields) {
        // A non-empty message means the invoice cannot be pushed, and the message is returned with
        // nothing saved.
        String checkMessage = checkCanPush(invoice);
        if (!checkMessage.isEmpty()) {
            return checkMessage;
        }
        DynamicObject apBill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        // The _id suffix reads the id of the base-data field rather than the object.
        apBill.set("org", invoice.get("org_id"));
        apBill.set("supplier", invoice.get("supplier_id"));
        apBill.set("bizdate", TimeServiceHelper.now());
        apBill.set("sourcebillno", invoice.getString("billno"));
        apBill.set("pricetaxtotal", invoice.getBigDecimal("sumtaxamount"));
        // Each extended mapping copies the invoice's source field value into the payable bill's
        // target field, as produced by CreateAPBillSupportHelper.
        extFields.forEach((srcField, tarField) -> apBill.set(tarField, invoice.get(srcField)));
        // The payable bill is saved before markPushed so its primary key exists when the link is
        // written.
        SaveServiceHelper.save(new DynamicObject[]{apBill});
        markPushed(invoice.getPkValue(), "ap_finapbill", apBill.getPkValue());
        return "";
    }

    /**
     * 发票能否生成下游单据：须已签收且有未生成下游单据的行；能则返回空串
     */
    public static String checkCanPush(DynamicObject invoice) {
        // Only an invoice whose cfmstatus equals the confirmed value can be pushed.
        if (!ConfirmStatusEnum.CONFIRM.getVal().equals(invoice.getString("cfmstatus"))) {
            return ResManager.loadKDString("发票签收单{0}未签收，不能生成下游单据。", "PurInvoiceHelper_0",
                    "scm-pur-business", invoice.getString("billno"));
        }
        // One row not yet marked "1" is enough to allow a push. An invoice with no rows falls
        // through to the already-generated message.
        for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
            if (!"1".equals(row.getString("isentrypay"))) {
                return "";
            }
        }
        return ResManager.loadKDString("发票签收单{0}已生成下游单据。", "PurInvoiceHelper_1", "scm-pur-business",
                invoice.getString("billno"));
    }

    /**
     * 记录发票到下游单据的关联（botp_billtracker），并把发票各行标为已生成下游单据
     */
    public static void markPushed(Object invoiceId, String targetEntity, Object targetId) {
        // The link records the invoice as source and the given bill as target, and is saved before
        // the invoice rows are updated.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_billtracker");
        link.set("sentity", "pur_invoice");
        link.set("sbillid", invoiceId);
        link.set("tentity", targetEntity);
        link.set("tbillid", targetId);
        SaveServiceHelper.save(new DynamicObject[]{link});
        // The invoice is reloaded by id, so a copy the caller holds does not see the row changes.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "pur_invoice");
        invoice.getDynamicObjectCollection("entryentity1").forEach(row -> row.set("isentrypay", "1"));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }
}
