// Stand-in for the form platform: the state of a dispatched task.
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private volatile int progress;
    private volatile boolean taskEnd;
    private volatile String status = "SCHEDULED";
    private volatile String message;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
