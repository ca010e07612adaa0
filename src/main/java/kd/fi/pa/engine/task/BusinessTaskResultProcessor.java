package kd.fi.pa.engine.task;

/**
 * Merges the results of a group's sub-tasks: the merged result is the first failed one, or a success when
 * none failed. A null result (a sub-task that produced none) changes nothing.
 */
public class BusinessTaskResultProcessor implements AbstractBusinessSequenceTaskGroup.TaskResultProcessor {

    private BusinessTaskResult basicResult = BusinessTaskResult.succeed();

    @Override
    public void processWorkTaskResult(int subTaskIndex, IDataWorkTask<BusinessTaskResult> subTask, BusinessTaskResult result) {
        if (result != null && result.getCode() == BusinessTaskResult.CODE_FAILED
                && basicResult.getCode() != BusinessTaskResult.CODE_FAILED) {
            basicResult = result;
        }
    }

    public BusinessTaskResult getBasicResult() {
        return basicResult;
    }
}
