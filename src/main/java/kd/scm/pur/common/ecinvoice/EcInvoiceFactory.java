/*
 * Returns a new invoice service for the given platform code only when that code is in the opened
 * platform list. A null code skips the lookup.
 */
package kd.scm.pur.common.ecinvoice;

import kd.scm.common.ecapi.util.EmalParamsUtil;
import kd.scm.pur.common.ecinvoice.service.impl.GenericEcInvoiceService;

/**
 * 电商发票服务工厂
 */
public class EcInvoiceFactory {

    /**
     * 已开通的电商平台取其发票服务；未开通或为空时为null
     */
    public static GenericEcInvoiceService getEcInvoiceServiceBySource(String source) {
        return source != null && EmalParamsUtil.getOpenedEmalNumberList().contains(source)
                ? new GenericEcInvoiceService(source) : null;
    }
}
