/*
 * Derives new detail rows by co-grouping model rows with the reference rows that share their key.
 * coGroup first picks one reference row for the group. For each model row, createDerivationData
 * then copies the row into the result meta, overwrites the mapped target fields with reference or
 * default values and, if any field was filled, emits it as a derived row. createOffsetData follows
 * with a second row on the original dimensions that carries the derivation measures negated. Both
 * rows get their own new id, the execution log ids and the source row's id as parent, and dimhash
 * is recomputed when that column exists.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.util.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description: 对现有数据进行派生处理
 **/
public class DerivationDetailCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = -314140845296044125L;

    /**
     * 模型的rowmeta构建器
     */
    private final PARowMetaBuilder modelRowMetaBuilder;

    /**
     * 其他参考数据的rowmeta构建器
     */
    private final PARowMetaBuilder otherRowMetaBuilder;

    /**
     * 派生结果的rowmeta构建器
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    /**
     * Supplies the id for each emitted row. The derived row and the offset row each draw their own
     * id.
     */
    private final PAIdCreator idCreator;

    /**执行日志id*/
    private final Long executionLogId;

    /**规则日志id*/
    private final Long ruleExecutionLogId;

    /**模型的维度列表*/
    private final List<String> modelHashDimensionNumberList;

    /**模型的所有指标列表*/
    private final List<String> modelMeasureNumberList;

    /**模型的派生指标列表*/
    private final List<String> derivationMeasureNumberList;

    /**目标映射字段列表*/
    private final Map<String, String> targetFieldMap;

    /**目标映射赋DV值字段列表*/
    private final Map<String, Object> targetFieldDVMap;

    /**主实体*/
    private final MainEntityType modelMainEntity;

    /**维表顺序号条件字段名*/
    private final String otherEntrySeqField;

    /**派生类型*/
    private final String derivationMode;

    /**
     * modelRowMetaBuilder must be assigned before initResultRowMetaBuilder runs, because the
     * result meta is built by adding columns to it. In targetFieldMap the keys are model field
     * names and the values are reference field names. targetFieldDVMap is keyed by the reference
     * field name.
     */
    public DerivationDetailCoGroupFunction(RowMeta modelRowMeta, RowMeta otherRowMeta, Long executionLogId, Long ruleExecutionLogId, List<String> modelHashDimensionNumberList, List<String> modelMeasureNumberList, List<String> derivationMeasureNumberList, Map<String, String> targetFieldMap, Map<String, Object> targetFieldDVMap, String detailModelNumber, String otherEntrySeqField, String derivationMode) {

        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.derivationMeasureNumberList = derivationMeasureNumberList;
        this.targetFieldMap = targetFieldMap;
        this.targetFieldDVMap = targetFieldDVMap;

        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.otherRowMetaBuilder = new PARowMetaBuilder(otherRowMeta);
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
        // Looked up from detailModelNumber and used only by isBaseField.
        this.modelMainEntity = EntityMetadataCache.getDataEntityType(detailModelNumber);
        this.otherEntrySeqField = otherEntrySeqField;
        this.derivationMode = derivationMode;
    }

    /**
     * @Description: 对现有数据进行派生处理
     * 1、生成派生数据以及派生红冲数据
     */
    @Override
    public void coGroup(Iterable<RowX> modelIterable, Iterable<RowX> otherIterable, Collector collector) {
        // 理论上同个mapkey的数据都是唯一的，为了保险起见，此处取“顺序号”最小的处理。
        RowX otherRowX = null;
        // With a sequence field set, the reference row with the lowest sequence wins. A null
        // sequence counts as 0, and on ties the earlier row stays because the test is strict.
        if(StringUtils.isNotEmpty(otherEntrySeqField)) {
            int minSeq = Integer.MAX_VALUE;
            // Only the text after the first space is used as the column name, so "t seq" gives
            // "seq". With no space, indexOf returns -1 and the whole string is kept.
            String field = otherEntrySeqField.substring(otherEntrySeqField.indexOf(' ')+1);
            for(RowX row : otherIterable) {
                PARowXProcessor otherRowXProcessor = otherRowMetaBuilder.create(row);
                Object seq = otherRowXProcessor.getValue(field);
                // The value is parsed from its string form, so a non-numeric sequence stops the
                // group with a NumberFormatException.
                int realSeq = seq == null ? 0 : Integer.parseInt(String.valueOf(seq));
                if(realSeq < minSeq) {
                    otherRowX = row;
                    minSeq = realSeq;
                }
            }
        } else {
            // Without a sequence field the first reference row is kept, though the loop still
            // walks the rest.
            int count = 0;
            for(RowX row : otherIterable) {
                if(count < 1) {
                    otherRowX = row;
                }
                count++;
            }
        }
        if(otherRowX == null) {
            // With no reference rows a blank row stands in, so every lookup on it can fall through
            // to the defaults in targetFieldDVMap.
            otherRowX = otherRowMetaBuilder.createNew().getRowX();
        }
        // Each model row yields either no output or two rows: the derived row followed by its
        // offset row.
        for(RowX modelRowX : modelIterable) {
            boolean updateFlag = createDerivationData(modelRowX, otherRowX, collector);

            // 派生数据有数据时才产生偏移数据
            if(updateFlag) {
                createOffsetData(modelRowX, collector);
            }
        }
    }

    /**
     * @Description: 输出结果的RowMeta
     */
    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    /**
     * @Description: 生成派生数据
     */
    private boolean createDerivationData(RowX modelRowX, RowX otherRowX, Collector collector) {
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        PARowXProcessor otherRowXProcessor = otherRowMetaBuilder.create(otherRowX);
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        // 生成派生id
        long detailId = idCreator.getId();
        // Read before "id" is replaced near the end, so execparentbillid points the derived row
        // back to its source model row.
        Object summaryId = resultRowXProcessor.getValue("id");
        Date curDate = new Date();
        boolean updateFlag = false;
        String defaultValue = " ";
        // Measures outside the derivation list are zeroed, while derivation measures keep the
        // model amounts, so only those amounts move to the derived dimensions.
        for(String measureNumber : modelMeasureNumberList) {
            if(!derivationMeasureNumberList.contains(measureNumber)) {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }
        for(Map.Entry<String, String> entry : targetFieldMap.entrySet()) {
            String modelField = entry.getKey();
            String otherField = entry.getValue();

            /**从维表中拿取数据*/
            Object otherValue = otherRowXProcessor.getValueSpecial(FieldUtil.valueFormat(otherField));
            // Lookup order: the column named by FieldUtil.valueFormat(otherField), then the raw
            // reference field name, then the default keyed by that name in targetFieldDVMap.
            if(otherValue == null) {
                /**映射关系则直接按原字段名获取数据*/
                if(DerivationTypeEnum.DERIVATION_MAPPING_RELATIONSHIP.getType().equals(derivationMode)) {
                    otherValue = otherRowXProcessor.getValueSpecial(otherField);
                } else {
                    // Outside mapping-relationship mode, the raw-name lookup is skipped for model
                    // fields that are basedata properties, and they go straight to the default.
                    otherValue = isBaseField(modelField) ? null : otherRowXProcessor.getValueSpecial(otherField);
                }
                if(otherValue == null) {
                   otherValue = targetFieldDVMap.get(otherField);
                }
            }
            // Any value found, including a default, marks the row for output. A field with no
            // value keeps the model value that was converted in.
            if(otherValue != null) {
                updateFlag = true;
                resultRowXProcessor.updateValue(modelField, otherValue);
            }
        }
        // The system columns are overwritten so the row stands as a new derived detail row: a new
        // id, the DERIVE data status, the UNUSED operation status, del -1, source bill 0,
        // sourceformid as a single space, and the current time as both date and stamp.
        if(updateFlag) {
            RowX derivationRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("sourceformid", defaultValue)
                    .updateValue("sourcebillid", 0L)
                    .updateValue("execlogid", executionLogId)
                    .updateValue("subexeclogid", ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime())
                    .getRowX();
            // The hash is computed after the target fields are written, so it reflects the derived
            // dimensions. A negative index means the meta has no dimhash column.
            int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
            if(index >= 0) {
                derivationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), derivationRowX, modelHashDimensionNumberList));
            }
            collector.collect(derivationRowX);
        }
        return updateFlag;
    }

    /**
     * @Description: 生成偏移数据
     */
    private void createOffsetData(RowX modelRowX, Collector collector) {
        // Starts again from the untouched model row, so the offset keeps the original dimensions
        // and not the derived ones.
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);
        // 生成派生id
        long detailId = idCreator.getId();
        Object summaryId = resultRowXProcessor.getValue("id");
        Date curDate = new Date();
        String defaultValue = " ";
        // Derivation measures are negated, with null staying null, and every other measure is
        // zeroed. Example: a derivation measure of 120 becomes -120 here, while the derived row
        // carries +120 on the new dimensions, so the pair moves 120 across.
        for(String measureNumber : modelMeasureNumberList) {
            if(derivationMeasureNumberList.contains(measureNumber)) {
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount == null ? null : measureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }
        // These are the same system columns as the derived row, except that datastatus is
        // OFF_DERIVE and the row draws its own id.
        RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("sourceformid", defaultValue)
                .updateValue("sourcebillid", 0L)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime()).getRowX();
        int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
        if(index >= 0) {
            // This hash is taken over the original model dimensions, because no target field was
            // written to this row.
            offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX, modelHashDimensionNumberList));
        }
        collector.collect(offSetRowX);
    }

    /**
     * @Description: 初始化结果rowmeta
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        // Extends the model meta with source, log, parent and stamp columns, so the result rows
        // can hold the values that both row builders set.
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);

        return modelRowMetaBuilder.addFields(
                summaryIdField,
                sourceBillIdField,
                sourceFormIdField,
                execLogIdField,
                subExecLogIdField,
                execParentBillId,
                createStamp
        );
    }

    /**
     * @Description: 是否是基础资料字段
     */
    private boolean isBaseField(String field) {
        // A field that the entity does not define returns false, because null fails the instanceof
        // test.
        IDataEntityProperty property = modelMainEntity.findProperty(field);
        return property instanceof BasedataProp;
    }
}
