/*
 * Records an exception as an srm_exceptiontrace row and in the log instead of rethrowing it. The
 * two public entry points differ only in the level text they store, and both share the private
 * save.
 */
package kd.scm.common.store;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 异常留痕（不再抛出）。
 * 痕迹存于 srm_exceptiontrace：level（"error" 异常，"warn" 警告）、message、stacktrace、traceid、tracetime。
 */
public class SRMStoreExceptionTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreExceptionTraceHelper.class);

    /**
     * Stores the trace with level "error". The exception is not rethrown.
     */
    public static void saveExceptionData(Exception e) {
        save("error", e);
    }

    /**
     * Stores the trace with level "warn". The exception is not rethrown.
     */
    public static void saveWarnData(Exception e) {
        save("warn", e);
    }

    private static void save(String level, Exception e) {
        String stack = ExceptionUtil.getStackTrace(e);
        // The stack is logged at warn level whatever the stored level is.
        log.warn(stack);
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("srm_exceptiontrace");
        trace.set("level", level);
        // The message may be null for exceptions built without one. The stack text still holds the
        // type and frames.
        trace.set("message", e.getMessage());
        trace.set("stacktrace", stack);
        trace.set("traceid", RequestContext.get().getTraceId());
        trace.set("tracetime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {trace});
    }
}
