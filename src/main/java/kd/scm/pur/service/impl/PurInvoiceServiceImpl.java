/*
 * Implements the invoice service. Each distinct invoice id is loaded and checked with
 * PurInvoiceHelper.checkCanPush. A new er_publicreimbursebill in status A is built from it, saved
 * and recorded as pushed, and its id is collected in the result. A failure on any invoice throws
 * and ends the loop.
 */
package kd.scm.pur.service.impl;

import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.PurInvoiceHelper;
import kd.scm.pur.service.IPurInvoiceService;

/**
 * 发票签收单服务实现。
 * 对公报销单 er_publicreimbursebill：org、supplier、bizdate、sourcebillno、amount、billstatus（"A" 暂存）。
 */
public class PurInvoiceServiceImpl implements IPurInvoiceService {

    /**
     * 每张发票（同一发票的多行只算一张）生成一张对公报销单并保存，记录单据关联；任一发票不符合时抛出异常
     */
    @Override
    public ConvertOperationResult generatePublicReimburseBill(List<Long> invoiceIds) {
        ConvertOperationResult result = new ConvertOperationResult();
        // LinkedHashSet drops repeated ids but keeps first-seen order. For example, [7, 9, 7]
        // processes 7 and then 9 and yields two bills.
        for (Long invoiceId : new LinkedHashSet<>(invoiceIds)) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, "pur_invoice");
            if (invoice == null) {
                throw new KDBizException(ResManager.loadKDString("发票签收单不存在。",
                        "PurInvoiceServiceImpl_0", "scm-pur-business"));
            }
            // An empty message means the invoice may be pushed. Any other text is thrown as the
            // error message unchanged.
            String message = PurInvoiceHelper.checkCanPush(invoice);
            if (!message.isEmpty()) {
                throw new KDBizException(message);
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("er_publicreimbursebill");
            bill.set("org", invoice.get("org_id"));
            bill.set("supplier", invoice.get("supplier_id"));
            // bizdate is the moment of generation, not a date taken from the invoice.
            bill.set("bizdate", TimeServiceHelper.now());
            bill.set("sourcebillno", invoice.getString("billno"));
            bill.set("amount", invoice.getBigDecimal("sumtaxamount"));
            bill.set("billstatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // The link is recorded only after save, using the saved bill's key.
            PurInvoiceHelper.markPushed(invoiceId, "er_publicreimbursebill", bill.getPkValue());
            result.getTargetBillIds().add(bill.getPkValue());
        }
        // Success is set only after every id has been processed; otherwise an exception is thrown
        // and no result is returned.
        result.setSuccess(true);
        return result;
    }
}
