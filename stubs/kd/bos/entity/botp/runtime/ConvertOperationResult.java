// Stand-in for the form platform: the result of converting bills (the target bill ids).
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
