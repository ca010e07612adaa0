/*
 * Runs the incremental summary of an analysis model's unprocessed detail rows into its summary
 * table as one AlgoX job. Plain SQL first fills blank dimhash values and tags, with a fresh
 * importbatch id, the summary rows that unprocessed details will touch. The job then co-groups
 * details with the tagged summary rows on every model dimension, writes detail status back and
 * inserts or updates summary rows by dbstatus. When calculated measures apply, rows of the other
 * periods in the same year or quarter are unioned in and regrouped before output.
 */
package kd.fi.pa.enginealgox.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.FillDimHashFlatMapFunction;
import kd.fi.pa.enginealgox.func.calculate.CalculateSumGroupReduceFunction;
import kd.fi.pa.enginealgox.func.summary.SummarySumCoCroupFunction;
import kd.fi.pa.enginealgox.model.business.SummaryCalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class SummaryCalculateAlgoXService {
    private final static Log logger = LogFactory.getLog(SummaryCalculateAlgoXService.class);

    /**
     * Passed as the algo key of every OrmInput built here, for the model detail, model summary and
     * bd_period reads.
     */
    private final static String ALGO_KEY = SummaryCalculateAlgoXService.class.getName();

    /**
     * Entry point: wraps the config manager in the business DTO that supplies the model config,
     * run parameters, SQL statements, row metas and DB outputs used below.
     */
    public void execute(ConfigDTOManager configDTOManager) {
        this.execute(new SummaryCalculateBusinessDTO(configDTOManager));
    }

    private void execute(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        logger.info("[FI-PA]AlgoXExecute SummaryCalculateAlgoXService execute begin!");
        // The DataSetX steps built below are attached to this session, and commit runs them with a
        // two-hour limit; the SQL updates done while building run earlier, outside the job.
        JobSession jobSession = AlgoX.createSession("pa_business_summary_calculate", ResManager.loadKDString("盈利能力分析业务处理-汇总计算", "SummaryCalculateAlgoXService_0", "fi-pa-business"));
        summaryCalculateProcess(jobSession, summaryCalculateDTO);
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute SummaryCalculateAlgoXService execute end!");
    }

    private void summaryCalculateProcess(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO) {
        // Unprocessed details (operationstatus UNUSED) of the run's org and single current period;
        // this same filter drives the dimhash fill, the tagging and the detail read, so all three
        // see the same rows.
        QFilter modelDetailFilter = buildModelDetailQFilter(summaryCalculateDTO);
        // Details must have a dimhash before tagging, because tagIncrementSummaryData aborts on
        // any blank detail dimhash.
        fillModelDimHash(summaryCalculateDTO, modelDetailFilter, true);
        // An empty string comes back when the model has no dimhash, and then the summary reads are
        // not narrowed by importbatch.
        String summaryTagId = tagIncrementSummaryData(summaryCalculateDTO, modelDetailFilter);
        DataSetX incrementSummaryDataSetX = summaryIncrementData(jobSession, summaryCalculateDTO, modelDetailFilter, summaryTagId);

        //如果需要核算，且期间来源为bd_period，先按期间汇总，再计算最新核算结果
        if (checkMustCalculate(summaryCalculateDTO)) {
            // Expanded read: summary rows of the other periods in the current period's year or
            // quarter; the current period is excluded because its rows already come from the
            // increment.
            OrmInput[] previousSummaryOrmInputs = buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId, true);
            DataSetX previousSummaryDataSetX = jobSession.fromInput(previousSummaryOrmInputs);
            // Same job-side dimhash fill as for the current-period summary rows, keeping only rows
            // whose collectstatus is 1.
            if (summaryCalculateDTO.isModelContainsDimHash()) {
                previousSummaryDataSetX = fillModelDimHash(summaryCalculateDTO, previousSummaryDataSetX, false);
            }

            // Marks these rows with PREVIOUS_FLAG in dbstatus so that after the union they can be
            // told apart from increment rows; the final output writes only rows whose dbstatus is
            // 1 or 2.
            previousSummaryDataSetX = previousSummaryDataSetX.addFields(new Field[]{
                    new Field(BusinessAlgoXConstant.FIELD_DB_STATUS, DataType.LongType)
            }, new Object[]{BusinessAlgoXConstant.PREVIOUS_FLAG});

            incrementSummaryDataSetX = calculateIncrementSummaryData(jobSession, summaryCalculateDTO, incrementSummaryDataSetX, previousSummaryDataSetX);
        }
        // Without calculation the co-grouped increment goes straight to output.
        outputIncrementSummaryData(summaryCalculateDTO, incrementSummaryDataSetX);
    }

    /**
     * Works on a job data set rather than SQL: rows the flat map sets to collectstatus 99 get
     * their dimhash written back by id through the DTO's detail or summary update output, and only
     * rows at 0 (detail) or 1 (summary) are passed on, so rows at 99 are not in the returned set.
     */
    private DataSetX fillModelDimHash(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX modelDataSetX, boolean isDetail) {
        // 先计算dimhash，dimhash为空的数据(collectstatus = 99)单独回写填充
        modelDataSetX = modelDataSetX.flatMap(new FillDimHashFlatMapFunction(modelDataSetX
                .getRowMeta(), summaryCalculateDTO.getModelConfigDTO().getModelHashDimensionNumberList()));
        DataSetX dsXfilterUpdate = modelDataSetX.filter("collectstatus = 99");
        DbOutput updateOutput = summaryCalculateDTO.getUpdateDimHashDbOutput(isDetail);
        dsXfilterUpdate.select(new String[]{"dimhash", "id"}).output(updateOutput);
        String collectStatus = isDetail ? "0" : "1";
        return modelDataSetX.filter("collectstatus = " + collectStatus);
    }

    /**
     * Fills blank dimhash in the detail or summary entity with plain SQL before the job reads it,
     * and returns at once when the model has no dimhash. Rows whose dimhash is a single space or
     * empty get the hash of their hash-dimension values, bound as (dimhash, id) in batches of
     * 5000.
     */
    @SuppressWarnings("deprecation")
    private void fillModelDimHash(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelFilter, boolean isDetail) {
        if (!summaryCalculateDTO.isModelContainsDimHash()) {
            return;
        }

        long startTime = System.currentTimeMillis();
        String entityName = null;
        String updateSql = summaryCalculateDTO.getUpdateDimHashSql(isDetail);
        if (isDetail) {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelDetailEntityNumber();
        } else {
            entityName = summaryCalculateDTO.getModelConfigDTO().getModelEntityNumber();
        }

        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        List<String> modelHashDimensionNumberList = summaryCalculateDTO.getModelConfigDTO().getModelHashDimensionNumberList();
        QFilter dimhashEmptyFilter = new QFilter("dimhash", "=", " ").or("dimhash", "=", "");
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryEmptyDimHash", entityName,
                "id," + String.join(",", modelHashDimensionNumberList), new QFilter[]{modelFilter, dimhashEmptyFilter}, null)) {
            for (Row row : ds) {
                params.add(new Object[]{AnalysisModelHashUtil.calculateDimHash(row, modelHashDimensionNumberList),
                        row.getLong("id")});
                // executeBatchDB clears the list after each flush, so this size check fires again
                // every 5000 rows; the remainder under 5000 is flushed after the loop.
                if (params.size() == batchSize) {
                    logger.warn("model {} data's dimhash is empty, warning", entityName);
                    executeBatchDB(updateSql, params);
                }
            }
        }
        if (params.size() > 0) {
            logger.warn("model {} data's dimhash is empty, warning", entityName);
            executeBatchDB(updateSql, params);
        }
        // Only runs longer than one second are logged.
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000) {
            logger.info("fill model {} dimhash cost {}ms", entityName, costTime);
        }
    }

    /**
     * Reads every bd_period row of the run's period type, split into parallel filters by
     * ModelUtil; id is aliased periodid so it can join on the model's period dimension.
     */
    private OrmInput[] buildPeriodInputs(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        Long periodTypeId = summaryCalculateDTO.getPeriodTypeId();
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[]{periodTypeFilter});
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, "bd_period", "id periodid,periodnumber,periodyear,periodquarter",
                    qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[]{});
    }

    /**
     * Copies the group fields with the period field swapped for the replacement; e.g. [org,
     * period, product] with period replaced by YEAR_AGG_PERIOD gives [org, YEAR_AGG_PERIOD,
     * product]. Fields not equal to groupField pass unchanged.
     */
    private String[] processGroupFields(List<String> groupFields, String groupField, String replaceGroupField) {
        return groupFields.stream().map(field -> {
            if (field.equals(groupField)) {
                return replaceGroupField;
            }
            return field;
        }).toArray(String[]::new);
    }

    /**
     * Stamps a fresh global id into importbatch of each summary row, within the run's org, whose
     * dimhash matches an unprocessed detail, so the summary reads select only rows this run may
     * change. Skipped for models without dimhash.
     */
    private String tagIncrementSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelDetailFilter) {
        if (!summaryCalculateDTO.isModelContainsDimHash()) {
            return "";
        }
        String tagId = String.valueOf(DB.genGlobalLongId());
        QFilter summaryOrgQFilter = buildOrgQFilter(summaryCalculateDTO);
        String summaryTableNumber = summaryCalculateDTO.getModelConfigDTO().getModelTableNumber();
        String detailEntityNumber = summaryCalculateDTO.getModelConfigDTO().getModelDetailEntityNumber();
        String orgFieldName = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
        // The org filter's text is reused in raw SQL, with each occurrence of the org field name
        // given the f column prefix; e.g. an org dimension numbered org becomes forg.
        String summaryOrgQFilterCondition = summaryOrgQFilter.toString().replaceAll(orgFieldName, "f" + orgFieldName);
        // Bound as (tagId, dimhash); a dimhash shared by many details is sent once per detail,
        // which only rewrites the same tag.
        String updateSql = String.format("update %s set f%s=? where %s and f%s=?", summaryTableNumber,
                "importbatch", summaryOrgQFilterCondition, "dimhash");
        // Summary rows with a blank dimhash in the run's org are tagged as well, so the tagged
        // summary read includes them; this runs only when at least one detail was read.
        String updateEmptyDimhashSql = String.format("update %s set f%s=? where %s and (f%s=' ' or f%s='')", summaryTableNumber,
                "importbatch", summaryOrgQFilterCondition, "dimhash", "dimhash");
        DBRoute dbRoute = DBRoute.of("fias");
        long startTime = System.currentTimeMillis();
        int batchSize = 5000;
        List<Object[]> params = new ArrayList<>(batchSize);
        boolean hadIncrementDetails = false;
        try (DataSet ds = QueryServiceHelper.queryDataSet("tagSummaryByDimHash", detailEntityNumber, "dimhash",
                new QFilter[]{modelDetailFilter}, null)) {
            for (Row row : ds) {
                hadIncrementDetails = true;
                String dimhash = row.getString("dimhash");
                // Details are filled before this call, so a blank value here stops the whole
                // summary rather than leaving rows untagged.
                if (StringUtils.isBlank(dimhash)) {
                    throw new KDBizException(String.format("model %s data's dimhash is empty, stop summary", detailEntityNumber));
                }
                params.add(new Object[]{tagId, dimhash});
                if (params.size() == batchSize) {
                    executeBatchDB(updateSql, params);
                }
            }
        }
        if (params.size() > 0) {
            executeBatchDB(updateSql, params);
        }
        // With no details no summary row is tagged, and the tagged summary read then finds nothing
        // for this id.
        if (hadIncrementDetails) {
            DB.execute(dbRoute, updateEmptyDimhashSql, new Object[]{tagId});
        }
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime > 1000) {
            logger.info("tag summary table {} data cost {}ms", summaryTableNumber, costTime);
        }
        return tagId;
    }

    /**
     * Sends the batch to the fias route and empties the list so the caller's loop can reuse it; an
     * empty list is a no-op.
     */
    private static void executeBatchDB(String sql, List<Object[]> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        DB.executeBatch(DBRoute.of("fias"), sql, params);
        params.clear();
    }

    /**
     * Reads unprocessed details and the tagged current-period summary rows, co-groups them on
     * every model dimension, and splits the result by collectstatus: rows at 0 update detail
     * status, rows at 1 are the increment summary returned.
     */
    private DataSetX summaryIncrementData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelDetailFilter, String summaryTagId) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        // 使用传入的过滤条件查询模型明细
        OrmInput[] modelDetailOrmInputs = buildModelDetailOrmInput(summaryCalculateDTO, modelDetailFilter);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailOrmInputs);

        OrmInput[] modelSummaryOrmInputs = buildModelSummaryOrmInput(summaryCalculateDTO, summaryTagId, false);
        DataSetX modelSummaryDataSetX = jobSession.fromInput(modelSummaryOrmInputs);
        if (summaryCalculateDTO.isModelContainsDimHash()) {
            modelSummaryDataSetX = fillModelDimHash(summaryCalculateDTO, modelSummaryDataSetX, false);
        }

        CoGroupDataSetX coGroupDataSetX = modelSummaryDataSetX.coGroup(modelDetailDataSetX, new SummarySumCoCroupFunction(
                modelSummaryDataSetX.getRowMeta(), modelDetailDataSetX.getRowMeta(),
                modelConfigDTO.getModelEntityNumber(), modelConfigDTO.getModelMeasureNumberList(),
                modelConfigDTO.getOrdinaryMeasureNumberList()));
        // Each dimension adds a key pair, so summary and detail rows meet only when every
        // dimension value is equal.
        for (String number : modelConfigDTO.getModelDimensionNumberList()) {
            coGroupDataSetX = coGroupDataSetX.on(number, number);
        }

        // region 更新模型明细状态为已处理
        DataSetX detailDataSetX = coGroupDataSetX.filter("collectstatus = 0");
        DataSetX updateDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(),
                summaryCalculateDTO.getUpdateModelDetailRowMeta()));
        DbOutput updateModelDetailDbOutput = summaryCalculateDTO.getUpdateModelDetailDbOutput();
        updateDetailResultDataSetX.output(updateModelDetailDbOutput);
        //endregion

        // region 返回待更新模型, 移除不必要字段
        DataSetX incrementSummaryDataSetX = coGroupDataSetX.filter("collectstatus = 1");
        incrementSummaryDataSetX = incrementSummaryDataSetX.removeFields(new String[]{"summaryid"});
        return incrementSummaryDataSetX;
        // endregion
    }

    /**
     * True only when the period source is bd_period and at least one calculated measure is set; an
     * empty source, another source, or a null or empty list returns false.
     */
    private boolean checkMustCalculate(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        String periodSourceNumber = summaryCalculateDTO.getPeriodSourceNumber();
        List<String> calMeaNumberList = summaryCalculateDTO.getCalculateMeasureNumberList();
        if (StringUtils.isEmpty(periodSourceNumber)) {
            return false;
        }
        if (!StringUtils.equals("bd_period", periodSourceNumber)) {
            return false;
        }
        if (calMeaNumberList == null || calMeaNumberList.isEmpty()) {
            return false;
        }
        logger.info("[FI-PA]AlgoXExecute CalculateAlgoXService check success!");
        return true;
    }

    /**
     * Unions the increment with the earlier-period rows and left-joins bd_period on the model's
     * period dimension, bringing in periodnumber, periodyear and periodquarter while keeping rows
     * with no matching period. It then regroups on the dimensions with the period replaced by
     * YEAR_AGG_PERIOD, and CalculateSumGroupReduceFunction computes the calculated measures per
     * group.
     */
    private DataSetX calculateIncrementSummaryData(JobSession jobSession, SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX incrementSummaryDataSetX, DataSetX previousSummaryDataSetX) {
        DataSetX totalSummaryDataSetX = incrementSummaryDataSetX.union(previousSummaryDataSetX);

        OrmInput[] periodOrmInputs = buildPeriodInputs(summaryCalculateDTO);
        DataSetX periodDataSetX = jobSession.fromInput(periodOrmInputs);
        DataSetX joinDataSetX = totalSummaryDataSetX.leftJoin(periodDataSetX)
                .on(summaryCalculateDTO.getModelConfigDTO().getPeriodDimNumber(), "periodid")
                .select(totalSummaryDataSetX.getRowMeta().getFieldNames(), periodDataSetX.getRowMeta().getFieldNames());
        return joinDataSetX
                .groupBy(processGroupFields(summaryCalculateDTO.getModelConfigDTO().getModelDimensionNumberList(),
                        summaryCalculateDTO.getModelConfigDTO().getPeriodDimNumber(), BusinessAlgoXConstant.YEAR_AGG_PERIOD))
                .reduceGroup(new CalculateSumGroupReduceFunction(
                        joinDataSetX.getRowMeta(),
                        summaryCalculateDTO.getCalculateMeasureNumberList(),
                        summaryCalculateDTO.getCalMeaMappingMap(),
                        summaryCalculateDTO.getCalAttrMappingMap()));
    }

    /**
     * Only rows with dbstatus 1 are inserted and rows with 2 updated, each mapped to the DTO's
     * insert or update row meta; rows with any other dbstatus are not written.
     */
    private void outputIncrementSummaryData(SummaryCalculateBusinessDTO summaryCalculateDTO, DataSetX incrementSummaryDataSetX) {
        DataSetX addSumDataSetX = incrementSummaryDataSetX.filter("dbstatus = 1");
        DataSetX addSumResultDataSetX = addSumDataSetX.map(new BasicResultMapFunction(addSumDataSetX.getRowMeta(),
                summaryCalculateDTO.getInsertModelRowMeta()));

        DataSetX updateSumDataSetX = incrementSummaryDataSetX.filter("dbstatus = 2");
        DataSetX updateSumResultDataSetX = updateSumDataSetX.map(new BasicResultMapFunction(updateSumDataSetX.getRowMeta(),
                summaryCalculateDTO.getUpdateModelRowMeta()));

        DbOutput insertModelDbOutput = summaryCalculateDTO.getInsertModelDbOutput();
        DbOutput updateModelDbOutput = summaryCalculateDTO.getUpdateModelDbOutput();

        addSumResultDataSetX.output(insertModelDbOutput);
        updateSumResultDataSetX.output(updateModelDbOutput);
    }

    /**
     * Only the current period is used (no expansion), so the detail read never spans other
     * periods.
     */
    private QFilter buildModelDetailQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        QFilter qFilter = new QFilter("operationstatus", "=", OperationStatusEnum.UNUSED.getLongCode());
        QFilter orgPeriodQFilter = buildOrgPeriodQFilter(summaryCalculateDTO, false);
        return qFilter.and(orgPeriodQFilter);
    }

    /**
     * Prefers the allocation rule's receiver org filter; otherwise the org dimension must equal
     * the run's org_field parameter.
     */
    private QFilter buildOrgQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO) {
        DynamicObject analysisModel = summaryCalculateDTO.getModelConfigDTO().getAnalysisModel();
        Map<String, Object> paramMap = summaryCalculateDTO.getLogConfigDTO().getParamMap();
        // 是否配置了规则接收，若有则使用规则接收组织
        QFilter receiverOrgFilter = processRuleOrg(summaryCalculateDTO.getConfigDTOManager(), analysisModel, paramMap);
        if (receiverOrgFilter != null) {
            return receiverOrgFilter;
        } else {
            String orgDimNumber = summaryCalculateDTO.getModelConfigDTO().getOrgDimNumber();
            return new QFilter(orgDimNumber, "=", paramMap.get("org_field"));
        }
    }

    /**
     * With no period parameter, the filter is 1=1 and matches every period, but with expansion it
     * is 1=0: the earlier-periods read matches no row, since the increment read already holds every
     * tagged row of every period. After the current period is excluded from an expanded list that
     * leaves nothing, the filter is 1=0 and matches no row.
     */
    private QFilter buildPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod, boolean isExcludeCurrentPeriod) {
        Map<String, Object> paramMap = summaryCalculateDTO.getLogConfigDTO().getParamMap();
        String periodDimNumber = summaryCalculateDTO.getModelConfigDTO().getPeriodDimNumber();
        Object periodId = paramMap.get("period");
        if (periodId == null) {
            return new QFilter("1", "=", isExpandPeriod ? 0 : 1);
        }

        if (isExpandPeriod) {
            List<Object> periodIdList = expandPeriod(periodId,
                    summaryCalculateDTO.getPeriodTypeId(),
                    summaryCalculateDTO.getCalMeaAttrNumberList());
            // buildOrgPeriodQFilter always passes true here, so the expanded list never keeps the
            // current period; remove drops the entry equal to periodId.
            if (isExcludeCurrentPeriod) {
                periodIdList.remove(periodId);
                if (periodIdList.size() > 0) {
                    return new QFilter(periodDimNumber, "in", periodIdList);
                } else {
                    return new QFilter("1", "=", 0);
                }
            } else {
                return new QFilter(periodDimNumber, "in", periodIdList);
            }
        }
        // Without expansion only the current period matches.
        return new QFilter(periodDimNumber, "=", periodId);
    }

    /**
     * Joins the org and period filters; isExpandPeriod is false for the detail and current summary
     * reads and true for the earlier-period read.
     */
    private QFilter buildOrgPeriodQFilter(SummaryCalculateBusinessDTO summaryCalculateDTO, boolean isExpandPeriod) {
        QFilter orgQFilter = buildOrgQFilter(summaryCalculateDTO);
        QFilter periodQFilter = buildPeriodQFilter(summaryCalculateDTO, isExpandPeriod, true);
        return orgQFilter.and(periodQFilter);
    }

    /**
     * Splits the detail filter into parallel OrmInputs over the detail entity; all slices share
     * the same field list.
     */
    private OrmInput[] buildModelDetailOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, QFilter modelDetailFilter) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelDetailEntityNumber = modelConfigDTO.getModelDetailEntityNumber();
        String fields = processModelDetailFields(modelConfigDTO);
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[]{modelDetailFilter});
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelDetailEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[]{});
    }

    /**
     * Reads the summary entity for the run's org and period, current or expanded, in parallel
     * slices.
     */
    private OrmInput[] buildModelSummaryOrmInput(SummaryCalculateBusinessDTO summaryCalculateDTO, String summaryTagId, boolean isExpansion) {
        AnalysisModelConfigDTO modelConfigDTO = summaryCalculateDTO.getModelConfigDTO();
        String modelEntityNumber = modelConfigDTO.getModelEntityNumber();
        String fields = processModelSummaryFields(modelConfigDTO.getAnalysisModel());
        QFilter orgPeriodQFilter = buildOrgPeriodQFilter(summaryCalculateDTO, isExpansion);
        // Only a non-blank tag id adds the importbatch condition; the empty string returned for
        // models without dimhash leaves the org and period filter as is.
        if (StringUtils.isNotBlank(summaryTagId)) {
            orgPeriodQFilter.and("importbatch", "=", summaryTagId);
        }
        int parallel = summaryCalculateDTO.getModelConfigDTO().getOrmInputParallelism();
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(parallel, new QFilter[]{orgPeriodQFilter});
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[]{});
    }

    /**
     * Builds a filter from the first receiver entry whose receive dimension is the model's org
     * dimension, or returns null when there is no allocation config, no org dimension or no such
     * entry.
     */
    private QFilter processRuleOrg(ConfigDTOManager configDTOManager, DynamicObject analysisModel, Map<String, Object> paramMap) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = (AllocationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        if (allocationRuleConfigDTO != null) {
            AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
            // The org dimension is the first dimension entry whose necessity_dim is the ORG code.
            DynamicObject orgDynamicObject = dimensionEntry.stream().filter(dy ->
                    StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dy.getString("necessity_dim")))
                    .findFirst().orElse(null);
            if (orgDynamicObject != null) {
                String orgNumber = orgDynamicObject.getDynamicObject("dimension").getString("number");
                for (DynamicObject receiverDynamicObject : receiverEntry) {
                    if (StringUtils.equals(orgNumber, receiverDynamicObject.getDynamicObject("receivedimension").getString("number"))) {
                        String type = receiverDynamicObject.getString("receivedimtype");
                        String number = receiverDynamicObject.getDynamicObject("receivedimension").getString("number");
                        String receiveCondition = receiverDynamicObject.getString("comboreceive");// 取数条件
                        String idStr = receiverDynamicObject.getString("receivedimid");// 取数条件在业务模型中的id
                        String valueStr = receiverDynamicObject.getString("receivedimvalue");// 取数范围值id
                        String text = receiverDynamicObject.getString("receivedimensiontext_tag");// 获取动态维度的名称

                        String value = "";
                        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
                        // Only IN and NOT_IN need a resolved value; other conditions get an empty
                        // string.
                        if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                            value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                        }

                        QFilter receiverOrgFilter = ModelUtil.getDimQFilter(type, number, null, receiveCondition, value);
                        // The run's org is ORed in when a filter can be built for it, so rows of
                        // that org match besides the receiver range.
                        QFilter orgFilter = PAExecutorHelper.processCommonFilter(null, number, paramMap.get("org_field"));
                        if (orgFilter != null) {
                            receiverOrgFilter = receiverOrgFilter.or(orgFilter);
                        }

                        return receiverOrgFilter;
                    }
                }
            }
        }
        return null;
    }

    private String processModelSummaryFields(DynamicObject analysisModel) {
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        return String.join(",", fieldList);
    }

    /**
     * Drops source and log fields from the detail read; remove ignores any field absent from the
     * list.
     */
    private String processModelDetailFields(AnalysisModelConfigDTO modelConfigDTO) {
        List<String> fieldList = ModelUtil.getModelDetailFieldList(modelConfigDTO.getAnalysisModel());
        fieldList.remove("sourceformid");
        fieldList.remove("sourcebillid");
        fieldList.remove("execlogid");
        fieldList.remove("subexeclogid");
        fieldList.remove("execparentbillid");
        fieldList.remove("createstamp");
        return String.join(",", fieldList);
    }

    /**
     * Returns the pk values of bd_period rows of the given type that are the current period or,
     * when an attribute asks for it, share its year or its year and quarter.
     */
    private List<Object> expandPeriod(Object periodId, Long periodTypeId, List<String> calMeaAttrNumberList) {
        //查出当前期间
        DynamicObject periodDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");

        //根据金额属性查出需要扩展的期间
        QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter aggFilter = new QFilter("id", "=", periodId);
        int year = 0;
        int quarter = 0;
        // Within one attribute the quarter marker is checked first, so a number containing both
        // counts as quarter only; across attributes any year marker wins over quarter in the
        // choice below.
        for (String calMeaAttrNumber : calMeaAttrNumberList) {
            if (calMeaAttrNumber != null && calMeaAttrNumber.contains(BusinessAlgoXConstant.QUARTER_AGG_PERIOD)) {
                quarter = 1;
            } else if (calMeaAttrNumber != null && (calMeaAttrNumber.contains(BusinessAlgoXConstant.YEAR_AGG_PERIOD))) {
                year = 1;
            }
        }
        //年扩展
        QFilter periodYearFilter = new QFilter("periodyear", "=", periodDynamicObject.getInt("periodyear"));
        QFilter orFilter = null;
        // E.g. current period in quarter 2 with only a quarter attribute: the filter is id =
        // current or (same periodyear and periodquarter 2), so the list holds that quarter's
        // periods of this type. With neither marker only the current period is returned.
        if (year == 1) {
            orFilter = periodYearFilter;
        } else if (quarter == 1) {
            //季度
            QFilter periodQuarterFilter = new QFilter("periodquarter", "=", periodDynamicObject.getInt("periodquarter"));
            orFilter = periodYearFilter.and(periodQuarterFilter);
        }
        if (orFilter != null) {
            aggFilter = aggFilter.or(orFilter);
        }

        Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[]{typeFilter, aggFilter});
        return newPeriod.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }
}
