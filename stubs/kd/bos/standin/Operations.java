// Stand-in for the form platform: the server side of operations. save, submit, audit, unaudit and delete change the
// stored bills; a handler registered for a key (the host's server-side operation code) runs instead; any other key
// succeeds on the bills and changes no data.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public final class Operations {

    /** The server-side code of an operation key. */
    public interface Handler {
        OperationResult execute(String entity, Object[] pks, OperateOption option);
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();

    private Operations() {
    }

    public static void register(String operateKey, Handler handler) {
        HANDLERS.put(operateKey, handler);
    }

    static void reset() {
        HANDLERS.clear();
    }

    public static OperationResult execute(String operateKey, String entity, Object[] pks, OperateOption option) {
        Handler handler = HANDLERS.get(operateKey);
        if (handler != null) {
            return handler.execute(entity, pks, option == null ? OperateOption.create() : option);
        }
        OperationResult result = new OperationResult();
        result.setBillCount(pks.length);
        for (Object pk : pks) {
            DynamicObject bill = Store.reference(entity, pk);
            if (bill == null) {
                result.getAllErrorInfo().add(new OperateErrorInfo(pk, "数据不存在：" + pk));
                continue;
            }
            String status = statusAfter(operateKey);
            if ("delete".equals(operateKey)) {
                Store.delete(entity, new QFilter[] {new QFilter("id", "=", pk)});
            } else if (status != null) {
                bill.set("billstatus", status);
            }
            result.getSuccessPkIds().add(pk);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** The bill status an operation leaves (null when it changes no status). */
    public static String statusAfter(String operateKey) {
        switch (operateKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unaudit":
            case "unsubmit":
                return "A";
            default:
                return null;
        }
    }
}
