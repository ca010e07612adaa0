/*
 * The public execute wraps the manager in a DerivationBusinessDTO, which supplies the typed
 * configs, the other and detail row metas and the DbOutput. The private execute then defines and
 * commits one AlgoX job. Model rows come from buildModelOrmInputs. The mapping side comes either
 * from readMappingTable, with the model rows first widened by joinSourceBaseData, or from the rows
 * of the rule's mapping relationship. The mapping side is reshaped to the other row meta and
 * co-grouped with the model rows on the rule's source field pairs, and the detail rows of the
 * result are mapped and written. readBaseData reads a whole base-data entity for both kinds of
 * join.
 */
package kd.fi.pa.enginealgox.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailCoGroupFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationOtherMapFunction;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Derives new dimension values for the summary rows of the execution's org and period: each row
 * co-grouped with its mapping row gives a derived detail row and an offset detail row.
 */
public class DerivationAlgoXService {
    private final static Log logger = LogFactory.getLog(DerivationAlgoXService.class);

    /**
     * Passed as the algo key of every OrmInput this service builds.
     */
    private final static String ALGO_KEY = DerivationAlgoXService.class.getName();

    /**
     * Table entity of the mapping relationships' rows: {@code relationship} (the
     * "pa_mappingrelationship" id), {@code source_dimtext} and {@code target_dimtext} (JSON objects
     * of dimension number to value).
     */
    public final static String MAPPING_RELATIONSHIP_DATA = "pa_mappingrelationdata";

    public void execute(ConfigDTOManager configDTOManager) {
        this.execute(new DerivationBusinessDTO(configDTOManager));
    }

    private void execute(DerivationBusinessDTO derivationDTO) {
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService execute begin!");
        JobSession jobSession = AlgoX.createSession("pa_business_derivation", ResManager.loadKDString("盈利能力分析业务处理-派生", "DerivationAlgoXService_0", "fi-pa-business"));
        AnalysisModelConfigDTO modelConfigDTO = derivationDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationDTO.getLogConfigDTO();
        DerivationRuleConfigDTO ruleConfigDTO = derivationDTO.getDerivationRuleConfigDTO();
        DerivationRule derivationRule = ruleConfigDTO.getDerivationRule();
        String derivationMode = ruleConfigDTO.getDerivationMode();
        // The derivation mode picks the mapping side: a mapping table, or the rows of a mapping
        // relationship.
        boolean isMappingTable = DerivationTypeEnum.getDerivationTypeEnum(derivationMode) == DerivationTypeEnum.DERIVATION_MAPPING_TABLE;

        DataSetX modelDataSetX = jobSession.fromInput(buildModelOrmInputs(modelConfigDTO, logConfigDTO));
        DataSetX otherDataSetX;
        // Stays null outside mapping-table mode; the co-group function receives it either way.
        String seqField = null;
        if (isMappingTable) {
            // The joins run before the co-group function is built, because that function takes
            // modelDataSetX's row meta and needs the joined base-data columns in it.
            modelDataSetX = joinSourceBaseData(jobSession, derivationRule, modelDataSetX);
            otherDataSetX = readMappingTable(jobSession, derivationRule);
            seqField = derivationRule.getEntrySeqField();
        } else {
            Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
            QFilter relationShipFilter = new QFilter("relationship", "=", relationShipId);
            // Only the source and target JSON columns are read, and only for the rule's
            // relationship.
            otherDataSetX = jobSession.fromInput(new OrmInput[]{new OrmInput(ALGO_KEY, MAPPING_RELATIONSHIP_DATA,
                    "source_dimtext,target_dimtext", relationShipFilter.toArray())});
        }
        // Reassigned so that the co-group below sees the reshaped rows and their row meta, not the
        // raw mapping rows.
        otherDataSetX = otherDataSetX.map(new DerivationOtherMapFunction(otherDataSetX.getRowMeta(),
                derivationDTO.getOtherRowMeta(), derivationMode, ruleConfigDTO.getTargetFieldToMTargetFieldMap()));

        // The function gets both row metas, both log ids, the model's hash dimensions and
        // measures, the ordinary measures, the target field map, the TargetFieldDV map, the detail
        // entity, the sequence field and the mode.
        CoGroupDataSetX coGroupDataSetX = modelDataSetX.coGroup(otherDataSetX, new DerivationDetailCoGroupFunction(
                modelDataSetX.getRowMeta(), otherDataSetX.getRowMeta(),
                logConfigDTO.getExecutionLogId(), logConfigDTO.getRuleExecutionLogId(),
                modelConfigDTO.getModelHashDimensionNumberList(), modelConfigDTO.getModelMeasureNumberList(),
                derivationDTO.getOrdinaryMeasureNumberList(), ruleConfigDTO.getTargetFieldMap(),
                ruleConfigDTO.getTargetFieldDVMap(), modelConfigDTO.getModelDetailEntityNumber(), seqField, derivationMode));
        // model field -> other field
        for (Map.Entry<String, String> entry : ruleConfigDTO.getSourceFieldMap().entrySet()) {
            // Each entry of the source field map adds one key pair to the co-group.
            coGroupDataSetX = coGroupDataSetX.on(entry.getKey(), entry.getValue());
        }
        // Derived and offset rows are all detail rows; the filter turns the co-group into a data set.
        DataSetX detailDataSetX = coGroupDataSetX.filter("collectstatus = " + PACollectStatusEnum.DETAIL.getLongCode());
        // Mapped onto the detail row meta, so fields the detail table lacks are dropped before the
        // DTO's DbOutput writes the rows.
        detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), derivationDTO.getModelDetailRowMeta()))
                .output(derivationDTO.getModelDetailDbOutput());
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService execute end!");
    }

    /**
     * The summary rows of the execution's org, and of its period (or of the periods in its date
     * range).
     */
    private OrmInput[] buildModelOrmInputs(AnalysisModelConfigDTO modelConfigDTO, LogConfigDTO logConfigDTO) {
        Map<String, Object> paramMap = logConfigDTO.getParamMap();
        // No data status condition is set, unlike the allocation sender filter, so only the org
        // and period decide which rows are read.
        QFilter modelFilter = new QFilter(modelConfigDTO.getOrgDimNumber(), "=", paramMap.get("org_field"));
        String periodDimNumber = modelConfigDTO.getPeriodDimNumber();
        // A period id gives an exact match; without one, a start date gives a range; with neither,
        // only the org condition applies.
        if (paramMap.get("period") != null) {
            modelFilter.and(periodDimNumber, "=", paramMap.get("period"));
        } else if (paramMap.get("range_startdate") != null) {
            PAExecutorHelper.processTimeDimFilter(modelFilter, periodDimNumber,
                    (Date) paramMap.get("range_startdate"), (Date) paramMap.get("range_enddate"));
        }
        String fields = String.join(",", ModelUtil.getModelFieldList(modelConfigDTO.getAnalysisModel()));
        // Builds one OrmInput, reading every model field, per filter returned for the model's
        // OrmInput parallelism.
        QFilter[] parallelQFilters = ModelUtil.parallelQFilters(modelConfigDTO.getOrmInputParallelism(), new QFilter[]{modelFilter});
        List<OrmInput> ormInputList = new ArrayList<>(parallelQFilters.length);
        for (QFilter qFilter : parallelQFilters) {
            ormInputList.add(new OrmInput(ALGO_KEY, modelConfigDTO.getModelEntityNumber(), fields, qFilter.toArray()));
        }
        return ormInputList.toArray(new OrmInput[]{});
    }

    /**
     * For each mapping-table source dimension that is not OTHER, adds the column
     * number + "_" + modelFormat(mt_sourcefield_number): the field mt_sourcefield_number of the
     * dimension's base data that the row references.
     */
    private DataSetX joinSourceBaseData(JobSession jobSession, DerivationRule derivationRule, DataSetX modelDataSetX) {
        for (DynamicObject entry : derivationRule.getMtSourceEntryEntity()) {
            DynamicObject sourceDy = entry.getDynamicObject("mt_source");
            // An OTHER dimension has no base data to join, so its entry adds no column.
            if (DimensionTypeEnum.getEnum(sourceDy.getString("dimensiontype")) == DimensionTypeEnum.OTHER) {
                continue;
            }
            String number = sourceDy.getString("number");
            String baseField = entry.getString("mt_sourcefield_number");
            // For dimension number D and base field F the column is D_ followed by modelFormat(F),
            // and the base side's id is read under that name plus _id.
            String joinField = number + "_" + FieldUtil.modelFormat(baseField);
            DataSetX baseDataSetX = readBaseData(jobSession, sourceDy.getString("dimensionsource_id"),
                    "id " + joinField + "_id," + baseField + " " + joinField);
            // A left join keeps model rows whose dimension value finds no base data, leaving the
            // new column empty; the select drops the _id key, so each entry adds only one column.
            modelDataSetX = modelDataSetX.leftJoin(baseDataSetX).on(number, joinField + "_id")
                    .select(modelDataSetX.getRowMeta().getFieldNames(), new String[]{joinField});
        }
        return modelDataSetX;
    }

    /**
     * The mapping table's rows under otherFormat names, with the sequence field, and for each
     * target the column dimValueFormat(number + "." + mt_targetfield_number): for a base-data
     * target the id of the target's base data whose mt_targetfield_number equals the table's
     * value; for an OTHER or DENUMS target, which takes the table's value itself, empty.
     */
    private DataSetX readMappingTable(JobSession jobSession, DerivationRule derivationRule) {
        // Source and target columns are read under their otherFormat aliases, sources first.
        List<String> fields = new ArrayList<>();
        for (DynamicObject entry : derivationRule.getMtSourceEntryEntity()) {
            String field = entry.getString("mt_m_sourcefield_number");
            fields.add(field + " " + FieldUtil.otherFormat(field));
        }
        for (DynamicObject entry : derivationRule.getMtTargetEntryEntity()) {
            String field = entry.getString("mt_m_targetfield_number");
            fields.add(field + " " + FieldUtil.otherFormat(field));
        }
        String seqField = derivationRule.getEntrySeqField();
        // A null or blank sequence field is not read; otherwise it keeps its own name.
        if (seqField != null && !seqField.trim().isEmpty()) {
            fields.add(seqField);
        }
        // The filter 1 = 1 reads every row of the mapping table entity named by getMappingMapType.
        DataSetX tableDataSetX = jobSession.fromInput(new OrmInput[]{new OrmInput(ALGO_KEY,
                derivationRule.getMappingMapType(), String.join(",", fields), new QFilter("1", "=", 1).toArray())});

        for (DynamicObject entry : derivationRule.getMtTargetEntryEntity()) {
            DynamicObject targetDy = entry.getDynamicObject("mt_target");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(targetDy.getString("dimensiontype"));
            String baseField = entry.getString("mt_targetfield_number");
            String valueField = FieldUtil.dimValueFormat(targetDy.getString("number") + "." + baseField);
            if (dimensionTypeEnum == DimensionTypeEnum.OTHER || dimensionTypeEnum == DimensionTypeEnum.DENUMS) {
                // Such a target still gets its value column, as a null string, so every target
                // ends up with one.
                tableDataSetX = tableDataSetX.addFields(new Field[]{new Field(valueField, DataType.StringType)}, new Object[]{null});
                continue;
            }
            // Base data is read with its id under the value column name and the matched field
            // under that name plus _key.
            DataSetX baseDataSetX = readBaseData(jobSession, targetDy.getString("dimensionsource_id"),
                    "id " + valueField + "," + baseField + " " + valueField + "_key");
            // A left join keeps table rows with no matching base data, giving them a null id, and
            // the select adds only the value column.
            tableDataSetX = tableDataSetX.leftJoin(baseDataSetX)
                    .on(FieldUtil.otherFormat(entry.getString("mt_m_targetfield_number")), valueField + "_key")
                    .select(tableDataSetX.getRowMeta().getFieldNames(), new String[]{valueField});
        }
        return tableDataSetX;
    }

    /**
     * Reads every row of the entity with the given field list through a single OrmInput.
     */
    private DataSetX readBaseData(JobSession jobSession, String entityNumber, String fields) {
        return jobSession.fromInput(new OrmInput[]{new OrmInput(ALGO_KEY, entityNumber, fields,
                new QFilter("1", "=", 1).toArray())});
    }
}
