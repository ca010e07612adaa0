package kd.fi.pa.engine.task;

import java.io.Serializable;

/**
 * Base of the tasks. {@link #call()} sets stage 2 (processing), runs {@link #doTaskJob()}, sets stage 9
 * (finished) and returns the result. An exception goes to {@link #onException(Throwable)}, then sets stage
 * -9 (failed while running) or 10 (failed while finishing) and is rethrown unless throwException is false
 * and the listener handled it.
 */
public abstract class IDataAbstractWorkTask<R> implements IDataWorkTask<R> {

    public static final int STAGE_PROCESSING = 2;
    public static final int STAGE_FINISHED = 9;
    public static final int STAGE_ERROR = -9;
    public static final int STAGE_FINISH_ERROR = 10;

    /**
     * Decides whether an error is handled (true) or must be rethrown (false).
     */
    @FunctionalInterface
    public interface ExceptionListener {
        boolean onError(Throwable ex);
    }

    protected final Serializable taskKey;
    protected final Serializable version;
    protected R taskResult;
    protected ExceptionListener exceptionListener;
    protected boolean updateReference;
    protected boolean throwException = true;
    protected Throwable exception;
    protected int stageCode;

    protected IDataAbstractWorkTask(Serializable taskKey) {
        this(taskKey, null);
    }

    protected IDataAbstractWorkTask(Serializable taskKey, Serializable version) {
        this.taskKey = taskKey;
        this.version = version;
    }

    @Override
    public R call() throws Exception {
        int failStage = STAGE_ERROR;
        try {
            initializeTaskJob();
            updateTaskStageCode(STAGE_PROCESSING);
            taskResult = doTaskJob();
            failStage = STAGE_FINISH_ERROR;
            updateTaskStageCode(STAGE_FINISHED);
            return taskResult;
        } catch (Exception ex) {
            boolean handled = onException(ex);
            updateTaskStageCode(failStage);
            if (throwException || !handled) {
                throw ex;
            }
            return taskResult;
        }
    }

    /**
     * Prepares a run; called before stage 2.
     */
    public void initializeTaskJob() {
        exception = null;
    }

    protected abstract R doTaskJob();

    protected void updateTaskStageCode(int newStageCode) {
        this.stageCode = newStageCode;
    }

    /**
     * @return true when the error is handled: with no listener every error is
     */
    protected boolean onException(Throwable ex) {
        return exceptionListener == null || exceptionListener.onError(ex);
    }

    @Override
    public boolean getUpdateReference() {
        return updateReference;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{taskKey=" + taskKey + ", version=" + version + ", stage=" + stageCode + "}";
    }
}
