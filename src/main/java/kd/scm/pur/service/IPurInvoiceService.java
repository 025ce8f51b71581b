package kd.scm.pur.service;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;

/**
 * 发票签收单服务
 */
public interface IPurInvoiceService {

    /**
     * 由发票签收单生成对公报销单，结果中的目标单据id即生成的报销单
     */
    ConvertOperationResult generatePublicReimburseBill(List<Long> invoiceIds);
}
