package kd.scm.common.util;

import kd.bos.mutex.DataMutex;

/**
 * 数据互斥锁（实体 + 数据 id + 操作）。
 */
public class MutexUtil {

    /**
     * 申请锁，已被占用返回 false。
     */
    public static boolean request(String id, String entity, String operationKey) {
        // Returns the platform's answer directly. The same three values must later be passed to
        // release to free the lock.
        return DataMutex.create().require(entity, id, operationKey);
    }

    public static boolean release(String id, String entity, String operationKey) {
        return DataMutex.create().release(entity, id, operationKey);
    }
}
