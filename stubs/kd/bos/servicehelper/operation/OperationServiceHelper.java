// Stand-in for the form platform: runs an operation on stored bills.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return Operations.execute(operateKey, entity, pks, option);
    }
}
