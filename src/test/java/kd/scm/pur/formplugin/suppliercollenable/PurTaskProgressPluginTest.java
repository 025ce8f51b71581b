/*
 * Checks the pur_taskprogress dialog, which follows a scheduled task by its taskId. The tests
 * cover how its bar advances on each tick, what it shows when the task ends or fails, and how it
 * behaves with no task or when left early. Each test dispatches or names a task, ticks the bar,
 * and uses Host.runTasks to carry the task to its end.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.standin.Host;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.formplugin.Fixture;

class PurTaskProgressPluginTest {

    private static FormView open(String taskId) {
        return Host.openForm("pur_taskprogress", Fixture.map("taskId", taskId));
    }

    /**
     * Advances the bar by one tick and returns the percent it shows afterwards.
     */
    private static int tick(FormView view) {
        ProgressBar bar = view.getControl("progressbarap");
        bar.tick();
        return bar.getPercent();
    }

    @Test
    void showsProgressUntilTheTaskEnds() {
        Fixture.start();
        FormView view = open(PurSupplierCollInitiateHelper.dispatchInitializeSupplierCollTask());
        assertFalse(view.isVisible("btnclose"));
        assertEquals(1, tick(view));
        // With no progress reported by the scheduler, the bar creeps up by one per tick.
        assertEquals(2, tick(view));
        Host.runTasks();
        assertEquals(100, tick(view));
        assertEquals("处理完成", ((Label) view.getControl("lblprogress")).getText());
        assertTrue(view.isVisible("btnclose"));
        // Once the task is done, the close button appears and the minimise button is hidden.
        assertFalse(view.isVisible("btnmin"));
    }

    @Test
    void schedulerValuesHeldBelowTheEnd() {
        Fixture.start();
        String id = PurSupplierCollInitiateHelper.dispatchInitializeSupplierCollTask();
        FormView view = open(id);
        ScheduleServiceHelper.queryTask(id).setProgress(40);
        assertEquals(40, tick(view));
        ScheduleServiceHelper.queryTask(id).setProgress(100);
        // A reported 100 while the task has not finished is shown as 99.
        assertEquals(99, tick(view));
    }

    @Test
    void failedTaskStopsTheBar() {
        Fixture.start();
        JobInfo job = new JobInfo();
        job.setTaskClassname("no.such.Task");
        FormView view = open(ScheduleServiceHelper.dispatch(job));
        Host.runTasks();
        // A task whose class does not exist ends in failure, and the bar jumps to 100 and stops
        // running.
        assertEquals(100, tick(view));
        assertTrue(view.isVisible("btnclose"));
        assertFalse(((ProgressBar) view.getControl("progressbarap")).isRunning());
    }

    @Test
    void withoutTaskTheDialogStaysIdle() {
        Fixture.start();
        FormView view = open("");
        assertEquals(0, tick(view));
        view.click("btnclose");
        // An empty taskId leaves the bar at 0, and closing shows no message.
        assertTrue(view.shown.isEmpty());
    }

    @Test
    void leavingAnUnfinishedTaskWarnsOnTheParent() {
        Fixture.start();
        ListView list = Host.openList("pur_suppliercollinfo", Fixture.map());
        list.clickItem("barinitializedata");
        FormView view = list.child("pur_taskprogress");
        view.click("btnmin");
        String tip = "confirm: 当前初始化任务未完成，退出后请通过【系统服务云》调度中心》运行日志】菜单查看【启用采购协同单据同步任务】任务进度。";
        // Minimising before the task ends puts a confirm on the parent list that points to the
        // scheduler's run log.
        assertEquals(List.of(tip), list.shown);
        Host.runTasks();
        view.click("btnclose");
        // After the task has finished, closing adds no further message.
        assertEquals(List.of(tip), list.shown);
    }
}
