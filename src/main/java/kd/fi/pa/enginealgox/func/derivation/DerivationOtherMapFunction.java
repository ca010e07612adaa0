/*
 * Turns each reference-data row into a row of the target meta, shaped by the derivation mode. In
 * mapping-relationship mode, the JSON texts in source_dimtext and target_dimtext are parsed into
 * maps. Each entry is then written into a new target row under a column name built by
 * FieldUtil.sourceFormat or FieldUtil.targetFormat. In mapping-table mode, the row is converted to
 * the target meta and the values of the listed target fields are copied to their mapped columns.
 * Other modes yield null.
 */
package kd.fi.pa.enginealgox.func.derivation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;

public class DerivationOtherMapFunction extends MapFunction {

    private static final long serialVersionUID = 7834761270595708366L;

    /**
     * Reads the incoming rows, while targetPARowMetaBuilder builds every returned row.
     */
    protected final PARowMetaBuilder sourcePARowMetaBuilder;
    /**
     * 其他参考数据的rowmeta构建器
     */
    protected final PARowMetaBuilder targetPARowMetaBuilder;
    /**
     * 派生类型
     */
    private final String derivationMode;
    /**
     * 目标字段和目标m字段之间的映射map
     */
    private LinkedHashMap<String, String> targetFieldToMTargetFieldMap;


    /**
     * The field map is used only in mapping-table mode. It is walked in insertion order, so if two
     * entries map to the same column, the later entry's value is the one kept.
     */
    public DerivationOtherMapFunction(RowMeta sourcePARowMeta, RowMeta targetPARowMeta, String derivationMode, LinkedHashMap<String, String> targetFieldToMTargetFieldMap) {
        this.sourcePARowMetaBuilder = new PARowMetaBuilder(sourcePARowMeta);
        this.targetPARowMetaBuilder = new PARowMetaBuilder(targetPARowMeta);
        this.derivationMode = derivationMode;
        this.targetFieldToMTargetFieldMap = targetFieldToMTargetFieldMap;
    }

    @Override
    public RowX map(RowX rowX) {
        PARowXProcessor rowXProcessor = sourcePARowMetaBuilder.create(rowX);
        // The mode is resolved again for every row, from the string passed to the constructor.
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP: {
                String sourceDimText = (String) rowXProcessor.getValue("source_dimtext");
                String targetDimText = (String) rowXProcessor.getValue("target_dimtext");
                //将json字符串转换成map方便使用
                Map<String, Object> sourceDimMap = JSON.parseObject(sourceDimText, new TypeReference<Map<String, Object>>() {});
                Map<String, Object> targetDimMap = JSON.parseObject(targetDimText, new TypeReference<Map<String, Object>>() {});
                // Starts from a new target row, so only the columns named in the two JSON maps
                // receive values.
                PARowXProcessor mappingShipRowXProcessor = this.targetPARowMetaBuilder.createNew();
                sourceDimMap.forEach((field, value) -> {
                    String fieldFormat = FieldUtil.sourceFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat,value);
                });
                // The target entries are written after the source entries, so if a source key and
                // a target key format to the same column, the target value is the one kept.
                targetDimMap.forEach((field,value)->{
                    String fieldFormat = FieldUtil.targetFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat,value);
                });
                return mappingShipRowXProcessor.getRowX();
            }
            case DERIVATION_MAPPING_TABLE: {
                // The conversion carries the matching columns over first. Each listed value is
                // then moved from the dimValueFormat(targetField) column to the
                // otherValueFormat(mTargetField) column. A null value is skipped, which leaves
                // whatever the conversion put in that column.
                PARowXProcessor tableRowXProcessor = this.targetPARowMetaBuilder.createConversion(rowXProcessor);
                Set<Map.Entry<String, String>> entrySet = targetFieldToMTargetFieldMap.entrySet();
                for (Map.Entry<String, String> targetFieldToMTargetFieldEntry : entrySet) {
                    String targetField = targetFieldToMTargetFieldEntry.getKey();
                    String mTargetField = targetFieldToMTargetFieldEntry.getValue();
                    Object mTargetFormatValue = rowXProcessor.getValue(FieldUtil.dimValueFormat(targetField));
                    if(mTargetFormatValue != null) {
                        tableRowXProcessor.updateValue(FieldUtil.otherValueFormat(mTargetField), mTargetFormatValue);
                    }
                }
                return tableRowXProcessor.getRowX();
            }
            // Any mode other than the two mapping modes produces null instead of a row.
            default: {
                return null;
            }
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        // The target meta serves as the result meta in both modes.
        return this.targetPARowMetaBuilder.getRowMeta();
    }
}
