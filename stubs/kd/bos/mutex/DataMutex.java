// Stand-in for the form platform: network locks on data (held in this process).
package kd.bos.mutex;

import java.util.HashSet;
import java.util.Set;

public class DataMutex implements AutoCloseable {

    private static final Set<String> LOCKS = new HashSet<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String entityKey, String dataId, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.add(entityKey + "/" + dataId + "/" + operationKey);
        }
    }

    public boolean release(String entityKey, String dataId, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(entityKey + "/" + dataId + "/" + operationKey);
        }
    }

    /** Releases every lock (a new host session). */
    public static void reset() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    @Override
    public void close() {
    }
}
