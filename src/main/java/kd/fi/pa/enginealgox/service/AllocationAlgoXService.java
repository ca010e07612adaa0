/*
 * execute needs the MODEL, LOG and ALLOCATION configs in the manager; each is dereferenced without
 * a null check, so a missing one ends in an exception. It builds the receivers before any AlgoX
 * work, then defines one job. The job reads sender rows from the OrmInputs of
 * buildSenderOrmInputs, flat-maps each sender row against the grouped receivers, maps the rows
 * onto the model's detail row meta and inserts them. execute commits that job at its end.
 */
package kd.fi.pa.enginealgox.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Allocates the ordinary measures of the rule's sender rows (source summary rows of the execution's
 * org and period that pass the sender entry) to the rule's receivers, writing one detail row per
 * receiver and one offset row per sender row into the model's detail table.
 */
public class AllocationAlgoXService {
    private final static Log logger = LogFactory.getLog(AllocationAlgoXService.class);

    /**
     * Passed as the algo key of every OrmInput this service builds.
     */
    private final static String ALGO_KEY = AllocationAlgoXService.class.getName();

    public void execute(ConfigDTOManager configDTOManager) {
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService execute begin!");
        AnalysisModelConfigDTO modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        LogConfigDTO logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        // The rule drives both sides: its receiver settings build the receivers and its sender
        // entry filters the sender rows.
        AllocationRule allocationRule = ((AllocationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION)).getAllocationRule();
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        // The executor writes the account ids into the map it is given, so it gets a copy.
        Map<String, Object> paramMap = new HashMap<>(logConfigDTO.getParamMap());

        // Receivers come back as string maps; the wrapper groups them by the rule's related group
        // dimension before they reach the flat-map function.
        List<Map<String, String>> receiverList = new AllocationReceiverBuildExecutor(allocationRule, analysisModel).buildAlgoX(paramMap);
        ReceiverRelateGroupWrapper receiverRelateGroupWrapper = new ReceiverRelateGroupWrapper(allocationRule.getRelatedGroupDim(), receiverList);

        JobSession jobSession = AlgoX.createSession("pa_business_allocation", ResManager.loadKDString("盈利能力分析业务处理-分摊", "AllocationAlgoXService_0", "fi-pa-business"));
        // Senders are filtered with the log config's own param map, not the copy, so keys the
        // receiver executor writes into its copy never reach the sender filter.
        DataSetX senderDataSetX = jobSession.fromInput(buildSenderOrmInputs(modelConfigDTO, allocationRule, logConfigDTO.getParamMap()));
        // One sender row may yield many rows; the rule execution log id is null when the log
        // config holds no executor log.
        DataSetX allocationDataSetX = senderDataSetX.flatMap(new AllocationDetailFlatMapFunction(senderDataSetX.getRowMeta(),
                logConfigDTO.getExecutionLogId(), logConfigDTO.getRuleExecutionLogId(),
                modelConfigDTO.getModelHashDimensionNumberList(), modelConfigDTO.getOrdinaryMeasureNumberList(),
                modelConfigDTO.getModelMeasureNumberList(), receiverRelateGroupWrapper));
        // The same row meta is both the map target and the DbOutput meta, so the insert columns
        // line up with the mapped row's fields.
        RowMeta modelDetailRowMeta = ModelUtil.getModelDetailRowMeta(analysisModel);
        // Output rows keep only the detail table's fields, with missing ones left empty, and are
        // inserted over the fias route.
        allocationDataSetX.map(new BasicResultMapFunction(allocationDataSetX.getRowMeta(), modelDetailRowMeta))
                .output(new DbOutput("fias", SqlUtil.getInsertSQL(modelDetailRowMeta, modelConfigDTO.getModelDetailTableNumber()), modelDetailRowMeta));
        // Commit is given a two-hour limit.
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService execute end!");
    }

    /**
     * Source summary rows of the execution's org and period (or, without a period, of the periods in
     * its date range), narrowed by every sender entry row.
     */
    private OrmInput[] buildSenderOrmInputs(AnalysisModelConfigDTO modelConfigDTO, AllocationRule allocationRule, Map<String, Object> paramMap) {
        // Only rows whose data status is the SOURCE code can be senders.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode());
        PAExecutorHelper.processCommonFilter(qFilter, modelConfigDTO.getOrgDimNumber(), paramMap.get("org_field"));
        // A period id gives an exact period condition; otherwise the start and end dates give a
        // range over the period dimension.
        if (paramMap.get("period") != null) {
            PAExecutorHelper.processCommonFilter(qFilter, modelConfigDTO.getPeriodDimNumber(), paramMap.get("period"));
        } else {
            PAExecutorHelper.processTimeDimFilter(qFilter, modelConfigDTO.getPeriodDimNumber(),
                    (Date) paramMap.get("range_startdate"), (Date) paramMap.get("range_enddate"));
        }
        // Each entry ANDs one more condition, so a sender row must pass all of them.
        for (DynamicObject dy : allocationRule.getSenderEntry()) {
            String type = dy.getString("receivedimtype");
            String condition = dy.getString("comboreceive");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
            // The value stays empty except for IN and NOT_IN, which build it from the entry's tag,
            // id and value fields.
            String value = "";
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, dy.getString("receivedimensiontext_tag"), dy.getString("receivedimid"), dy.getString("receivedimvalue"));
            }
            qFilter.and(ModelUtil.getDimQFilter(type, dy.getDynamicObject("receivedimension").getString("number"),
                    dy.getString("receivematename"), condition, value));
        }
        String fields = String.join(",", ModelUtil.getModelFieldList(modelConfigDTO.getAnalysisModel()));
        // Builds one OrmInput, reading every model field, per filter that parallelQFilters returns
        // for the model's OrmInput parallelism.
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(modelConfigDTO.getOrmInputParallelism(), new QFilter[]{qFilter});
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter filter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelConfigDTO.getModelEntityNumber(), fields, filter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[]{});
    }
}
