/*
 * Runs one rule of a business execution as a work task and updates that rule's execution-log row
 * as the task moves through stages. executeAlgoX loads the rule by type, reads the serialized
 * config that PABusinessSequenceTaskGroup cached under the execution log id, adds the executor log
 * details and the rule's own config, and runs the matching allocation or derivation service. With
 * isSummary set, a summary calculation then runs over the same config. Failures inside the
 * services are logged via onException and turned into a failed result rather than thrown.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.cache.DistributeCacheUtil;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.action.AllocationAction;
import kd.fi.pa.engine.action.DerivationAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.ValidateAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryCalculateAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.PALogHelper;

public class PABusinessSimpleRuleTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private final static Log logger = LogFactory.getLog(PABusinessSimpleRuleTask.class);

    protected Long executeLogId;
    /**
     * Holds the constructor's executeRuleId; every status update in updateTaskStageCode is keyed
     * by it.
     */
    protected Long executeRuleLogId;
    protected Long ruleId;
    /**
     * "A" selects a derivation rule, "B" an allocation rule, and any other value a validate rule.
     */
    protected String ruleType;
    protected Long businessRuleId;
    protected Set<Long> accountIdSet;
    /**
     * When true, a summary calculation follows the rule's own calculation in executeAlgoX.
     */
    protected boolean isSummary;

    public PABusinessSimpleRuleTask(Serializable taskKey,
                                    Long executeLogId,
                                    Long executeRuleId,
                                    Long ruleId,
                                    String ruleType,
                                    Long businessRuleId,
                                    Set<Long> accountIdSet,
                                    boolean isSummary) {
		super(taskKey);
		this.executeLogId=executeLogId;
		this.executeRuleLogId=executeRuleId;
		this.ruleId=ruleId;
		this.ruleType=ruleType;
		this.businessRuleId=businessRuleId;
		this.accountIdSet=accountIdSet;
		this.isSummary = isSummary;
	}

	@Override
	protected BusinessTaskResult doTaskJob() {
		logger.info(String.format("[FI-PA]TaskExecute PABusinessSimpleRuleTask doTaskJob begin simpleTask:%s", this));
		logger.info(String.format("[FI-PA]TaskExecute PABusinessSimpleRuleTask doTaskJob isSummary:%s", isSummary));
		executeAlgoX();
		logger.info(String.format("[FI-PA]TaskExecute PABusinessSimpleRuleTask doTaskJob end simpleTask:%s", this));
		// When the cached config is missing, executeAlgoX assigns no result, so this returns
		// whatever taskResult already holds.
		return (BusinessTaskResult) taskResult;
	}

	@Override
    protected void updateTaskStageCode(int newStageCode) {
		super.updateTaskStageCode(newStageCode);
		// The rule log writes run inside a TX.notSupported handle instead of joining the task's
		// own transaction handle.
		try(TXHandle txHandle = TX.notSupported("updateExecuteRuleLogStatus")){
			switch(newStageCode) {
				case 2:
					//deal with executeRuleLog
					PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(),System.currentTimeMillis());
					break;
				case -9:
				case 10:
					// Stages -9 and 10 both mark the rule log as failed.
					PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
					break;
				case 9:
					// Stage 9 copies the log status from the task's own result, which may be a
					// failed result set by executeAlgoX.
					PALogHelper.updateExecuteRuleLogStatus(executeRuleLogId,((BusinessTaskResult)taskResult).getLogStatus());
					break;
				default:
					//no operation
			}
		}
	}

    protected boolean onException(Throwable ex) {
		if(logger.isErrorEnabled()){
			logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSimpleRuleTask Msg=%s", ex.getMessage()), ex);
		}
		// Without a listener the exception counts as handled and true is returned.
		return exceptionListener == null || exceptionListener.onError(ex);
	}

	private void executeAlgoX(){

		IRule rule = getRule();
		ExecutorLog executorLog = getExecutorLog();

		// 获取分布式key，获取时序任务在前置节点完成后put到分布式的数据，再基于特定参数进行计算
		String configKey = FieldUtil.configFormat(executeLogId.toString());
		logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX,  configkey is " + configKey);
		// A null value means the entry was never put or has expired; the task then only logs and
		// ends without computing.
		byte[] configDTOManagerBytes = DistributeCacheUtil.get(configKey, byte[].class);
		if (configDTOManagerBytes != null) {
			logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX, configDTOManagerBytes length is " + configDTOManagerBytes.length);
			// This is a copy; the rule and summary configs put into it below are not written back
			// to the cache.
			ConfigDTOManager configDTOManager = (ConfigDTOManager) SerializationUtils.fromByte(configDTOManagerBytes);

			LogConfigDTO logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
			// Fills the log config from the executor log, which carries the log id, account set,
			// rule log id and business rule id.
			logConfigDTO.parseExecutorLog(executorLog);

			// 分摊规则
			if (rule instanceof AllocationRule) {
				AllocationRule allocationRule = (AllocationRule) rule;
				AllocationRuleConfigDTO allocationRuleConfigDTO = new AllocationRuleConfigDTO(allocationRule);
				configDTOManager.putConfig(ConfigDTOEnum.ALLOCATION, allocationRuleConfigDTO);

				AllocationAlgoXService allocationAlgoXService = new AllocationAlgoXService();
				try {
					allocationAlgoXService.execute(configDTOManager);
					taskResult=BusinessTaskResult.succeed();
				}catch(Exception ex) {
					// The result of onException is ignored; the failed result is kept and the
					// return skips the summary step.
					onException(ex);
					taskResult=BusinessTaskResult.failed(ex);
					return;
				}
			}
			// 派生规则
			else if (rule instanceof DerivationRule) {
				DerivationRule derivationRule = (DerivationRule) rule;
				DerivationRuleConfigDTO derivationRuleConfigDTO = new DerivationRuleConfigDTO(derivationRule);
				configDTOManager.putConfig(ConfigDTOEnum.DERIVATION, derivationRuleConfigDTO);
				DerivationAlgoXService derivationAlgoXService = new DerivationAlgoXService();
				try {
					derivationAlgoXService.execute(configDTOManager);
					taskResult=BusinessTaskResult.succeed();
				}catch(Exception ex) {
					onException(ex);
					taskResult=BusinessTaskResult.failed(ex);
					return;
				}
			}
			else {
				// Validate rules, and any rule that is neither allocation nor derivation, run no
				// calculation here and count as success.
				taskResult=BusinessTaskResult.succeed();
			}
			// The summary runs after a successful rule step and overwrites its result, e.g. an
			// allocation that succeeds followed by a failing summary ends as a failed result.
			if(isSummary){
				SummaryCalculateAlgoXService summaryCalculateAlgoXService = new SummaryCalculateAlgoXService();
				try {
					summaryCalculateAlgoXService.execute(configDTOManager);
					taskResult=BusinessTaskResult.succeed();
				}catch(Exception ex) {
					onException(ex);
					taskResult=BusinessTaskResult.failed(ex);
					return;
				}
			}
		} else {
			logger.info("[FI-PA] PABusinessSimpleRuleTask.executeAlgoX error, configDTOManagerBytes is null");
		}
	}

	private IRule getRule(){
		IRule rule;
		// ruleType must not be null, since a switch on a null String throws NullPointerException.
		switch(ruleType){
			case "A":
				rule = RuleServiceFactory.getDerivationRule().createModel(ruleId);
				break;
			case "B":
				rule = RuleServiceFactory.getAllocationRule().createModel(ruleId);
				break;
			default:
				rule = RuleServiceFactory.getValidateRule().createModel(ruleId);
				break;
		}
		return rule;
	}

	private ExecutorLog getExecutorLog(){
		// The instance comes from ExecutorLog.getInstance and is filled with this task's ids
		// before executeAlgoX hands it to the log config.
		ExecutorLog executorLog=ExecutorLog.getInstance();
		executorLog.setLogId(executeLogId);
		executorLog.setAccountIdSet(accountIdSet);
		executorLog.setRuleExecutionLogId(executeRuleLogId);
		executorLog.setBusinessRuleId(businessRuleId);
		return executorLog;
	}

	private IPaAction createAction(IRule rule){
		IPaAction ipaction;
		if (rule instanceof DerivationRule) {
			ipaction=new DerivationAction();
		} else if(rule instanceof AllocationRule){
			ipaction=new AllocationAction();
		} else {
			ipaction = new ValidateAction();
		}
		return ipaction;
	}
}
