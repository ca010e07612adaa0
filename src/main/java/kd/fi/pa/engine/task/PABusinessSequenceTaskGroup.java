/*
 * Runs a sequence of business sub-tasks as one group, keeping an execution log and task statistics
 * in step with its progress. doTaskJob goes through executeAlgoX, which refuses to start while the
 * analysis model's lock key is busy, optionally takes a distributed lock on dLockKey, caches the
 * serialized config under a key built from the execution log id, and then lets the superclass
 * drive the sub-tasks through executeSubTask. Each sub-task's result code feeds the statistics and
 * the processor's combined result, which becomes taskResult. Stage changes write the execution log
 * status and a result entry, using taskResult or the exception kept by onTaskError.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.CommonAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.impl.ThreeValueTuple;

public class PABusinessSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private final static Log logger = LogFactory.getLog(PABusinessSequenceTaskGroup.class);

    /**
     * Lock key tried in executeAlgoX; the lock is only acquired when needLock is true.
     */
    protected String dLockKey;
    protected boolean needLock;
    /**
     * Its id keys the execution log updates and the config cache entry, and its analysis model id
     * picks the model lock key and the model config.
     */
    protected ExecutionLogDTO executionLogDTO;
    /**
     * new instance
     *
     * @param taskKey
     */
    public PABusinessSequenceTaskGroup(Serializable taskKey,
                                       Serializable version,
                                       String dLockKey,
                                       boolean needLock,
                                       ExecutionLogDTO executionLogDTO) {
        // executeSubTask later casts processTaskResultFunc to BusinessTaskResultProcessor, so the
        // processor passed here must stay of that type.
        super(taskKey, version, new BusinessTaskResultProcessor());
        this.dLockKey=dLockKey;
        this.needLock=needLock;
        this.executionLogDTO=executionLogDTO;
        // Errors routed through onException end in onTaskError, which stores the throwable that
        // the failure stages read for their log message.
        this.exceptionListener = this::onTaskError;
        this.updateReference = false;
        this.throwException = false;
    }



    @Override
    public void initializeTaskJob() {
        initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        executeAlgoX();
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup doTaskJob end groupTask:%s", this));
        // taskResult was set by executeAlgoX, either to a failed result before rethrowing or to
        // the superclass's combined result.
        return (BusinessTaskResult) taskResult;
    }

    @Override
    protected void executeSubTask(int subTaskIndex,
                                  ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> subTaskInfo) {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", subTaskIndex, subTaskInfo));
        IDataWorkTask<BusinessTaskResult> subWorkTask=subTaskInfo.getKey();
        //Sub WorkTask Reference Update
        if(subWorkTask.getUpdateReference()) {
            updateSubTaskReference(subWorkTask);
        }
        try{
            // The sub-task is counted as started before it runs, so one that throws is counted
            // here but in none of the outcome slots below.
            updateTaskStatistics(1,0,0,0);
            BusinessTaskResult subBusinessTaskResult=subWorkTask.call();
            processTaskResultFunc.processWorkTaskResult(subTaskIndex, subWorkTask,subBusinessTaskResult);
            if(subBusinessTaskResult != null) {
                Long code=subBusinessTaskResult.getCode();
                // Code 0 is treated as failure: it stops the group via terminateOnError and bumps
                // the fourth counter; code 2 bumps the third and any other code the second, e.g.
                // code 2 gives updateTaskStatistics(0,0,1,0). A null result is only counted as
                // started.
                if(code == 0L) {
                    terminateOnError();
                    updateTaskStatistics(0,0,0,1);
                }else if(code == 2L) {
                    updateTaskStatistics(0,0,1,0);
                }else {
                    updateTaskStatistics(0,1,0,0);
                }
            }
        }catch(Exception ex) {
            onSubTaskError(ex);
            // Wrapping and rethrowing skips the taskResult refresh below for this sub-task.
            throw new PABusinessException(ex, PABusinessErrorCodeBox.SYSTEM,"executeSubTask error");
        }
        BusinessTaskResultProcessor businessTaskResultProcessor=(BusinessTaskResultProcessor)processTaskResultFunc;
        // After each sub-task taskResult is replaced by the processor's combined result, so
        // executeAlgoX sees the outcome of all sub-tasks run so far.
        taskResult=businessTaskResultProcessor.getBasicResult();
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", subTaskIndex, subTaskInfo));
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // executionLogDTO must be non-null, since every stage change reads its id.
        Long executeLogId=executionLogDTO.getId();
        String endMsg;
        switch(newStageCode) {
            // Stage 2 marks the execution log as processing and stamps the current time.
            case 2:
                //deal with executeLog
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(),System.currentTimeMillis());
                break;
            case -9:
            case 10:
                //deal with executeLog
                endMsg = BusinessTaskResult.failed(exception).getMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.FAILURE.getCodeString(),endMsg,endMsg);
                //deal with resultLog
                PALogHelper.createResultEntry(executionLogDTO,false);
                errorTaskStatistics(endMsg);
                break;
            case 9:
                //deal with executeLog
                endMsg=((BusinessTaskResult)taskResult).getMsg();
                PALogHelper.updateExecuteLogStatus(executeLogId,((BusinessTaskResult) taskResult).getLogStatus(),endMsg,endMsg);
                //deal with resultLog
                PALogHelper.createResultEntry(executionLogDTO,((BusinessTaskResult) taskResult).getLogResultStatus());
                endTaskStatistics(endMsg);
                break;
            default:
                //no operation
        }
    }

    protected boolean onException(Throwable ex) {
        if(logger.isErrorEnabled()){
            logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSequenceTaskGroup Msg=%s", ex.getMessage()), ex);
        }
        // With the listener set in the constructor, this stores ex and returns true.
        return exceptionListener.onError(ex);
    }

    protected boolean onTaskError(Throwable ex) {
        this.exception=ex;
        return true;
    }

    private void execute(){
        try (DLock dLock = DLockHelper.create(dLockKey,"[FI-PA]Business Execute")){
            if(needLock && !dLock.tryLock(3000L)) {
                String dLockInfoMsg=DLockHelper.getDLockInfoMsg(dLockKey);
                PABusinessException paBusinessException=new PABusinessException(PABusinessErrorCodeBox.SYSTEM,String.format("tryLock error dLockKey:%s, dLockInfoMsg:%s",dLockKey,dLockInfoMsg));
                this.taskResult=BusinessTaskResult.failed(paBusinessException);
                throw paBusinessException;
            }
            try (TXHandle txHandle = TX.required("execute")){
                try {
                    this.taskResult = super.doTaskJob();
                    if (((BusinessTaskResult) this.taskResult).getCode() == 0L) {
                        txHandle.markRollback();
                    }
                }catch(Exception taskException) {
                    txHandle.markRollback();
                    this.taskResult=BusinessTaskResult.failed(taskException);
                    throw taskException;
                }
            }finally {
                if(needLock){
                    dLock.unlock();
                }
            }
        }
    }

    /**
     * Order matters: the model lock check comes first, then the config is built and cached, the
     * sub-tasks run, and cleanup runs last.
     */
    private void executeAlgoX(){
        String modelLockKey=getModelLockKey();
        // If the model's detail-entity lock key is not free, the task fails fast with a failed
        // result and a thrown exception, before any lock or cache work.
        if(!DLockHelper.canExecBusiness(modelLockKey)) {
            PABusinessException paBusinessException=new PABusinessException(PABusinessErrorCodeBox.SYSTEM,String.format("model lock key:%s, dLockInfoMsg:[FI-PA]model query data",modelLockKey));
            this.taskResult=BusinessTaskResult.failed(paBusinessException);
            if(logger.isErrorEnabled()){
                logger.error(String.format("[FI-PA]model query data, molde lock key:%s, msg:%s", modelLockKey, "[FI-PA]Business Execute"));
            }
            throw paBusinessException;
        }
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        CommonAlgoXService commonAlgoXService = new CommonAlgoXService();
        try (DLock dLock = DLockHelper.create(dLockKey,"[FI-PA]Business Execute")){
            // Waits up to 3000 ms for the lock; when needLock is false the lock object is created
            // but never acquired.
            if(needLock && !dLock.tryLock(3000L)) {
                String dLockInfoMsg=DLockHelper.getDLockInfoMsg(dLockKey);
                PABusinessException paBusinessException=new PABusinessException(PABusinessErrorCodeBox.SYSTEM,String.format("tryLock error dLockKey:%s, dLockInfoMsg:%s",dLockKey,dLockInfoMsg));
                this.taskResult=BusinessTaskResult.failed(paBusinessException);
                throw paBusinessException;
            }

            // 将 config 缓存一份
            String configKey = FieldUtil.configFormat(executionLogDTO.getId().toString());
            // The entry lives 4*60*60 = 14400 seconds, i.e. four hours; PABusinessSimpleRuleTask
            // reads it back with the same configFormat call on the execution log id.
            DistributeCacheUtil.put(configKey, SerializationUtils.toByte(configDTOManager), 4*60*60);
            logger.info("[FI-PA] before exec task job, put config into cache, configKey is "+configKey + ", timeout param is " + 4*60*60 + "s");

            try {
                this.taskResult = super.doTaskJob();
                // Rollback runs only for a returned result with code 0; a thrown exception records
                // a failed result and goes straight to the finally block.
                if (((BusinessTaskResult) this.taskResult).getCode() == 0L) {
                    commonAlgoXService.rollback(configDTOManager);
                }
            }catch(Exception taskException) {
                this.taskResult=BusinessTaskResult.failed(taskException);
                throw taskException;
            }finally {
                logger.info("[FI-PA] after exec task job, into finally block.");
                // clean runs on every path once the config is cached: success, code 0 or
                // exception.
                commonAlgoXService.clean(configDTOManager);
            }
        }
    }

    private ConfigDTOManager getConfigDTOManager() {
        // The manager starts with only the MODEL and LOG entries; rule tasks add their own rule
        // config to their copy.
        Long analysisModelId = executionLogDTO.getAnalysisModel();
        Long logId = executionLogDTO.getId();
        return new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(analysisModelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
    }

    private String getModelLockKey() {
        // The model's table number decides the detail entity whose lock key is checked by
        // DLockHelper.canExecBusiness.
        DynamicObject modelObj = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter[] { new QFilter("id", "=", executionLogDTO.getAnalysisModel()) });
        String tableNumber = modelObj.getString("tablenumber");
        return DLockHelper.getKey(PACommonConstans.buildDetailEntityName(tableNumber));
    }
}
