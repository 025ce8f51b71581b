/*
 * Shows the progress of a scheduled background task whose id arrives in the form's "taskId" custom
 * parameter. The id is kept in the page cache, and the progress bar is started. The bar's
 * listener, onProgress, then asks the scheduler for the task's state on each tick, reporting its
 * progress or closing the bar when the task ends. Progress stays below 100 until the task has
 * ended, and a fabricated creeping value is shown while the scheduler still reports 0. The close
 * and minimize buttons only warn when the task has not yet finished.
 */
package kd.scm.pur.formplugin.suppliercollenable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class PurTaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // A listener is added only when the bar control exists; the close and minimize buttons get
        // click listeners either way.
        ProgressBar progressBar = getView().getControl("progressbarap");
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
        addClickListeners("btnclose", "btnmin");
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        // Without a task id, nothing is cached and the bar is not started, so onProgress is never
        // driven by this form.
        if (taskId == null || taskId.toString().isEmpty()) {
            return;
        }
        // The id must be cached before the bar starts, because each progress tick reads it back
        // from the page cache.
        putTaskId(taskId.toString());
        startBar();
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            // Both buttons only produce a notice; nothing here stops or cancels the scheduled
            // task.
            if ("btnclose".equals(key) || "btnmin".equals(key)) {
                String taskId = getTaskId();
                TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
                if (taskId != null && !taskInfo.isTaskEnd()) {
                    String tips = ResManager.loadKDString(
                            "当前初始化任务未完成，退出后请通过【系统服务云》调度中心》运行日志】"
                                    + "菜单查看【启用采购协同单据同步任务】任务进度。",
                            "PurTaskProgressPlugin_1", "scm-pur-formplugin");
                    // The notice goes to the parent view, or to the main view when there is no
                    // parent.
                    FormView parentView = (FormView) this.getView().getParentView();
                    if (parentView == null) {
                        parentView = (FormView) this.getView().getMainView();
                    }
                    if (parentView != null) {
                        parentView.showConfirm(tips, MessageBoxOptions.None);
                    }

                }
            }
        }
    }

    @Override
    public void onProgress(final ProgressEvent progressEvent) {
        String taskId = getTaskId();
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        boolean end = taskInfo.isTaskEnd();
        if (end) {
            complete(taskInfo, progressEvent);
        } else {
            int progress = taskInfo.getProgress();
            // A task reporting 100 or more that has not ended is held at 99, so 100 appears only
            // through complete.
            if (progress >= 100) {
                // 任务未结束时进度条先控制在99%
                progress = 99;
            } else if (progress == 0) {
                // 如果进度为0，计算当前进度，不能是0
                BigDecimal full = new BigDecimal("100");
                // 缓存获取之前的进度
                Integer progressPercent = getProgressPercent(taskId);
                BigDecimal cachedPercent = new BigDecimal(progressPercent);
                BigDecimal fixedPercent = cachedPercent;
                // 如果进度0，那么把进度加1
                if (BigDecimal.ZERO.compareTo(cachedPercent) == 0) {
                    fixedPercent = cachedPercent.add(BigDecimal.ONE);
                }
                // When the scheduler reports 0, the bar creeps forward by the cached value.
                // Example: cached 0 gives (100-1)/100=0.99, then +1 = 1.99, so the bar shows 1.
                // Cached 50 gives 0.50+1+50 = 51.5, so the bar shows 51. Each tick therefore adds
                // about 1, up to 99 while the task has not ended.
                BigDecimal lastPercent = full.subtract(fixedPercent).divide(full, 2, RoundingMode.UP);
                if (lastPercent.compareTo(BigDecimal.ONE) < 0) {
                    lastPercent = lastPercent.add(BigDecimal.ONE);
                }
                BigDecimal resultPercent = lastPercent.add(cachedPercent);
                progress = Math.min(resultPercent.intValue(), 99);
                // 缓存当前进度，下次刷新进度获取
                putProgressPercent(taskId, progress);
            }
            progressEvent.setProgress(progress);
        }
    }

    /**
     * 获取任务id
     *
     * @return 任务id
     */
    private String getTaskId() {
        // The task id lives under this fixed page-cache key, shared with putTaskId.
        return getPageCache().get("initiateinit_taskid");
    }

    /**
     * 启动进度条
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.start();
        // While the task runs, only minimize is visible; stopBar swaps this back.
        this.getView().setVisible(Boolean.TRUE, "btnmin");
        this.getView().setVisible(Boolean.FALSE, "btnclose");
    }

    /**
     * 停止进度条
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        // The bar is forced to 100 and labelled as done whatever the task's final status was.
        bar.setPercent(100);
        Label lblprogress = this.getView().getControl("lblprogress");
        if (lblprogress != null) {
            lblprogress.setText(ResManager.loadKDString("处理完成", "PurTaskProgressPlugin_2", "scm-pur-formplugin"));
        }
        this.getView().setVisible(Boolean.FALSE, "btnmin");
        this.getView().setVisible(Boolean.TRUE, "btnclose");
    }

    /**
     * 存入任务id
     * @param taskId
     */
    private void putTaskId(String taskId) {
        getPageCache().put("initiateinit_taskid", taskId);
    }

    /**
     * 进度处理完成
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The status compares case-insensitively; a failed task skips setting the event's progress
        // to 100, but stopBar still fills the bar.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            stopBar();
        } else {
            e.setProgress(100);
            stopBar();
        }
    }

    /**
     * 获取当前任务执行进度缓存
     * @param taskId
     * @return
     */
    private Integer getProgressPercent(String taskId) {
        // Progress is cached under the task id itself as the key, apart from the key that holds
        // the task id, and a missing or empty entry reads as 0.
        String progressString = getPageCache().get(taskId);
        int progressPercent = 0;
        if (progressString != null && !progressString.isEmpty()) {
            progressPercent = Integer.parseInt(progressString);
        }
        return progressPercent;
    }

    /**
     * 存入进度缓存信息
     * @param taskId
     * @param progressPercent
     */
    private void putProgressPercent(String taskId, Integer progressPercent) {
        getPageCache().put(taskId, progressPercent.toString());
    }
}
