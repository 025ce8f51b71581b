// Stand-in for the form platform: the base of a task the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Reports the task's progress, 0 to 100. */
    protected void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }
}
