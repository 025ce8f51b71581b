/*
 * Contract for the step that builds the source-bill query filter.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.io.Serializable;

/**
 * 批量收货：构造源单查询条件（结果写入上下文的filter）
 */
public interface IBatchReceiveGetFilter extends Serializable {

    void process(PurBatchReceiveContext context);
}
