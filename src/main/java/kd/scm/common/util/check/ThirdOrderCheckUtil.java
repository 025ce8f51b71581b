/*
 * Builds third-party reconciliation orders from e-commerce orders and refreshes the orders'
 * invoice states. Both entities share the paymentbillno field, so one filter selects the existing
 * reconciliation orders and the source orders alike.
 */
package kd.scm.common.util.check;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 三方（电商）对账。
 * 电商订单 mal_ecorder：paymentbillno（付款单号）、suborderid（子订单号）、platform（平台编码）、amount（金额）、
 * invoicestate（"1" 已开票，"0" 未开票）；对账单 pur_thirdcheckorder：paymentbillno、childbillno、srctype、amount。
 */
public class ThirdOrderCheckUtil {

    /**
     * Entity number of the reconciliation order, used both for the existence check and for
     * creating records.
     */
    private static final String CHECK_ORDER = "pur_thirdcheckorder";

    /**
     * 按付款单的电商订单逐单生成对账单；已有对账单时，recheck 为是则删除重建，否则不处理。
     */
    public static void createThirdCheckOrder(String paymentBillNo, boolean recheck) {
        QFilter[] byBill = new QFilter("paymentbillno", "=", paymentBillNo).toArray();
        // Existing reconciliation orders for the payment bill are kept when recheck is false. When
        // recheck is true they are deleted before new ones are created.
        if (QueryServiceHelper.exists(CHECK_ORDER, byBill)) {
            if (!recheck) {
                return;
            }
            DeleteServiceHelper.delete(CHECK_ORDER, byBill);
        }
        // The filter built for the reconciliation orders is reused here, since e-commerce orders
        // carry the same payment bill number field.
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_ecorder", "suborderid,platform,amount", byBill);
        DynamicObject[] checks = new DynamicObject[orders.length];
        // One reconciliation order per e-commerce order, copying the sub-order number as
        // childbillno and the platform as srctype.
        for (int i = 0; i < orders.length; i++) {
            checks[i] = BusinessDataServiceHelper.newDynamicObject(CHECK_ORDER);
            checks[i].set("paymentbillno", paymentBillNo);
            checks[i].set("childbillno", orders[i].getString("suborderid"));
            checks[i].set("srctype", orders[i].getString("platform"));
            checks[i].set("amount", orders[i].getBigDecimal("amount"));
        }
        SaveServiceHelper.save(checks);
    }

    /**
     * 刷新该平台下这些子订单的开票状态：有发票签收单（entryentity1.ecorder 为订单主键）为 "1"，否则 "0"。
     */
    public static void updateInvoiceState(List<String> ecChildOrderIds, String srcType) {
        // Only orders matching both the sub-order ids and the platform are updated. Others in the
        // list are ignored.
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_ecorder", "invoicestate", new QFilter[] {
            new QFilter("suborderid", "in", ecChildOrderIds).and("platform", "=", srcType)});
        for (DynamicObject order : orders) {
            // Runs one existence query per order. The order key is compared as text against the
            // invoice row's ecorder field.
            boolean invoiced = QueryServiceHelper.exists("pur_invoice", new QFilter[] {
                new QFilter("entryentity1.ecorder", "=", String.valueOf(order.getPkValue()))});
            order.set("invoicestate", invoiced ? "1" : "0");
        }
        SaveServiceHelper.save(orders);
    }
}
