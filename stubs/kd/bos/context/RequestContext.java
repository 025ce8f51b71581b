// Stand-in for the form platform: the current request (user, org, trace id), set by the host.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    /** Starts a new request for that user in that org (the host's login). */
    public static RequestContext login(long userId, long orgId) {
        current = new RequestContext();
        current.currUserId = userId;
        current.orgId = orgId;
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }
}
