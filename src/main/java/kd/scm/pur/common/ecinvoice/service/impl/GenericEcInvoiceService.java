/*
 * An invoice service bound to one e-commerce platform code. The static lookup finds a supplier's
 * platform from an ecommerce order, and the instance call forwards that code, together with an
 * order pk, to EcOrderService in the mal app.
 */
package kd.scm.pur.common.ecinvoice.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商平台的发票服务：电商订单（mal_ecorder：platform、supplier、invoicestate、invoiceresult）由电商平台的订单服务提供
 */
public class GenericEcInvoiceService {

    private final String source;

    public GenericEcInvoiceService(String source) {
        this.source = source;
    }

    /**
     * 供应商所属的电商平台编码（取其电商订单的平台）；非电商供应商为null
     */
    public static String getSource(Long supplierId) {
        DynamicObject order = QueryServiceHelper.queryOne("mal_ecorder", "platform",
                new QFilter("supplier", "=", supplierId).toArray());
        return order == null ? null : order.getString("platform");
    }

    /**
     * 通过电商平台的订单服务查询该平台的电商订单（含开票状态 invoicestate、开票结果 invoiceresult）；无则为null
     */
    public DynamicObject queryEcOrderByPk(String pk) {
        // The platform code stored at construction is passed first, then the pk, and the reply is
        // cast to DynamicObject.
        return (DynamicObject) DispatchServiceHelper.invokeBizService("scm", "mal", "EcOrderService",
                "queryEcOrderByPk", source, pk);
    }
}
