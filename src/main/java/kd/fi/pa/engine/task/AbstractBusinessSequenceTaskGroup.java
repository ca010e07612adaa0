package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * A group that runs its sub-tasks one after another. {@link #doTaskJob()} hands each sub-task to
 * {@link #executeSubTask(int, ThreeValueTuple)} in the order they were added and stops after one that called
 * {@link #terminateOnError()} when its entry says so. The group counts started, succeeded, partly succeeded and
 * failed sub-tasks and logs the counts when it ends.
 */
public abstract class AbstractBusinessSequenceTaskGroup extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(AbstractBusinessSequenceTaskGroup.class);

    /**
     * Receives each sub-task's result in turn.
     */
    @FunctionalInterface
    public interface TaskResultProcessor {
        void processWorkTaskResult(int subTaskIndex, IDataWorkTask<BusinessTaskResult> subTask, BusinessTaskResult result);
    }

    protected final TaskResultProcessor processTaskResultFunc;
    /** Each entry: the sub-task, whether a failure of it stops the group, and its updateReference flag. */
    protected final List<ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean>> subTasks = new ArrayList<>();
    protected boolean terminated;
    /** started, succeeded, partly succeeded, failed. */
    protected final int[] taskStatistics = new int[4];
    protected long startTimeMillis;

    protected AbstractBusinessSequenceTaskGroup(Serializable taskKey, Serializable version, TaskResultProcessor processTaskResultFunc) {
        super(taskKey, version);
        this.processTaskResultFunc = processTaskResultFunc;
    }

    /**
     * Adds a sub-task whose failure stops the group.
     */
    public void addSubTask(IDataWorkTask<BusinessTaskResult> subTask) {
        subTasks.add(new ThreeValueTuple<>(subTask, Boolean.TRUE, subTask.getUpdateReference()));
    }

    @Override
    public void initializeTaskJob() {
        super.initializeTaskJob();
        terminated = false;
    }

    /**
     * Runs the sub-tasks in order. An empty group succeeds; otherwise the result is the one executeSubTask
     * leaves in taskResult.
     */
    @Override
    protected BusinessTaskResult doTaskJob() {
        taskResult = BusinessTaskResult.succeed();
        for (int i = 0; i < subTasks.size(); i++) {
            ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> subTaskInfo = subTasks.get(i);
            executeSubTask(i, subTaskInfo);
            if (terminated && Boolean.TRUE.equals(subTaskInfo.getValue())) {
                break;
            }
            terminated = false;
        }
        return taskResult;
    }

    protected abstract void executeSubTask(int subTaskIndex,
                                           ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> subTaskInfo);

    /**
     * Hands the group's exception listener to a sub-task that has none.
     */
    protected void updateSubTaskReference(IDataWorkTask<BusinessTaskResult> subTask) {
        if (subTask instanceof IDataAbstractWorkTask && ((IDataAbstractWorkTask<?>) subTask).exceptionListener == null) {
            ((IDataAbstractWorkTask<?>) subTask).exceptionListener = exceptionListener;
        }
    }

    /**
     * Stops the group after the sub-task that is running.
     */
    protected void terminateOnError() {
        terminated = true;
    }

    /**
     * Records a sub-task that threw: it counts as failed and stops the group.
     */
    protected void onSubTaskError(Exception ex) {
        exception = ex;
        updateTaskStatistics(0, 0, 0, 1);
        terminateOnError();
    }

    protected void initTaskStatistics() {
        Arrays.fill(taskStatistics, 0);
        startTimeMillis = System.currentTimeMillis();
    }

    protected void updateTaskStatistics(int started, int succeeded, int partly, int failed) {
        taskStatistics[0] += started;
        taskStatistics[1] += succeeded;
        taskStatistics[2] += partly;
        taskStatistics[3] += failed;
    }

    protected void endTaskStatistics(String msg) {
        logger.info(statistics("end", msg));
    }

    protected void errorTaskStatistics(String msg) {
        logger.error(statistics("error", msg));
    }

    private String statistics(String end, String msg) {
        return String.format("[FI-PA]TaskStatistics %s %s: %d of %d sub-tasks started, %d succeeded, %d partly, %d failed, %dms, msg:%s",
                this, end, taskStatistics[0], subTasks.size(), taskStatistics[1], taskStatistics[2], taskStatistics[3],
                System.currentTimeMillis() - startTimeMillis, msg);
    }
}
