// Stand-in for the form platform: the scheduler's queue of dispatched tasks.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {

    private static final Map<String, TaskInfo> TASKS = new LinkedHashMap<>();
    private static final List<Object[]> QUEUE = new ArrayList<>();

    private Scheduler() {
    }

    public static synchronized String dispatch(JobInfo jobInfo) {
        String id = UUID.randomUUID().toString();
        TASKS.put(id, new TaskInfo(id));
        QUEUE.add(new Object[] {id, jobInfo});
        return id;
    }

    public static synchronized TaskInfo task(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Runs every queued task to its end; returns how many ran. */
    public static int runTasks() {
        List<Object[]> queued;
        synchronized (Scheduler.class) {
            queued = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        for (Object[] item : queued) {
            TaskInfo info = task((String) item[0]);
            JobInfo job = (JobInfo) item[1];
            info.setStatus("RUNNING");
            try {
                AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                task.setTaskInfo(info);
                // The task runs in the thread that calls runTasks, under that thread's request
                // context, whereas the platform runs it on a scheduler worker apart from the
                // caller.
                task.execute(RequestContext.get(), job.getParams());
                info.setProgress(100);
                info.setStatus("COMPLETED");
            } catch (Exception e) {
                info.setStatus("FAILED");
                info.setMessage(String.valueOf(e.getMessage()));
            }
            info.setTaskEnd(true);
        }
        return queued.size();
    }

    static synchronized void reset() {
        TASKS.clear();
        QUEUE.clear();
    }
}
