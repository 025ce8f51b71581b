/*
 * Contract for the step that loads source bills into the shared context.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.io.Serializable;

/**
 * 批量收货：按上下文的条件加载源单（结果写入上下文的dynamicObjects）
 */
public interface IBatchReceiveGetData extends Serializable {

    void process(PurBatchReceiveContext context);
}
