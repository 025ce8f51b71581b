// Stand-in for the form platform: the scheduler. A dispatched task waits in the queue until the host runs the
// queue (kd.bos.standin.Host.runTasks); it then runs to its end, recording progress and status.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Scheduler;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return Scheduler.task(taskId);
    }
}
