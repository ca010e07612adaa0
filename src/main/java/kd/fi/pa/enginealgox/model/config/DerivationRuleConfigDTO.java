/*
 * Turns one derivation rule into lookup maps that later steps use to rename source and target
 * fields and to fill target defaults. The constructor builds them only for a non-null rule. The
 * build step fills local maps and assigns all four fields at the end, so the fields go from null
 * to filled in one step. Two modes are handled: mapping-relationship reads the source and target
 * entries and formats their numbers, while mapping-table combines the dimension number with the
 * table column names. Any other mode leaves every map empty. Only the ordered target map has a
 * setter.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * @Description 派生规则配置参数
 */
public class DerivationRuleConfigDTO extends AbstractConfigDTO {

    /**
     * Fixed serial version, so serialized instances stay readable only while this value stays the
     * same.
     */
    private static final long serialVersionUID = 7476251981370749246L;

    /**
     * 派生规则
     */
    private final DerivationRule derivationRule;

    /**
     * 派生方式
     */
    private String derivationMode = null;

    /**
     * 目标和目标多值字段映射
     */
    private LinkedHashMap<String, String> targetFieldToMTargetFieldMap;

    /**
     * 源字段名字和转换名字映射
     */
    private Map<String, String> sourceFieldMap = null;

    /**
     * 目标字段名字和转换名字映射
     */
    private Map<String, String> targetFieldMap = null;

    /**
     * 目标字段默认值映射
     */
    private Map<String, Object> targetFieldDVMap = null;

    /**
     * A null rule skips the build and leaves the mode and all four maps null.
     */
    public DerivationRuleConfigDTO(DerivationRule derivationRule) {
        this.derivationRule = derivationRule;
        if (derivationRule != null){
            initConfig();
        }
    }

    /**
     * Final, so subclasses cannot replace the single build step.
     */
    @Override
    public final void initConfig() {
        this.initRuleBasic();
    }

    private void initRuleBasic() {
        // The numbers are only initial capacities. The linked map keeps mapping-table target rows
        // in insertion order.
        LinkedHashMap<String, String> newTargetFieldToMTargetFieldMap = new LinkedHashMap<>(3);
        Map<String, String> newSourceFieldMap = new HashMap<>(8);
        Map<String, String> newTargetFieldMap = new HashMap<>(8);
        Map<String, Object> newTargetFieldDVMap = new HashMap<>(8);

        derivationMode = derivationRule.getDerivationMode();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);

        switch (derivationTypeEnum) {
            // 映射关系
            case DERIVATION_MAPPING_RELATIONSHIP:
                // 获取源字段分录
                DynamicObjectCollection sourceEntryEntity = derivationRule.getSourceEntryEntity();
                // 获取目标字段分录
                DynamicObjectCollection targetEntryEntity = derivationRule.getTargetEntryEntity();

                // Each key is the raw source number and each value its formatted name; a repeated
                // number keeps the last row.
                for (DynamicObject dy : sourceEntryEntity) {
                    DynamicObject sourceDy = dy.getDynamicObject("sourcefield");
                    String sourceNumber = sourceDy.getString("number");
                    String sourceNumberFormat = FieldUtil.sourceFormat(sourceNumber);
                    newSourceFieldMap.put(sourceNumber, sourceNumberFormat);
                }

                // Each target adds a raw-to-formatted name entry and may add a default value keyed
                // by the formatted name.
                for (DynamicObject dy : targetEntryEntity) {
                    DynamicObject targetDy = dy.getDynamicObject("targetfield");
                    String defaultText = dy.getString("default_text_e");
                    String defaultTextId = dy.getString("default_text");
                    String targetNumber = targetDy.getString("number");
                    String dimensionType = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");

                    String targetNumberFormat = FieldUtil.targetFormat(targetNumber);
                    newTargetFieldMap.put(targetNumber, targetNumberFormat);

                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // For dimension types other than OTHER and DENUMS, the default is the id
                    // field. It becomes a Long when the dimension's data type is LongType; for
                    // example, id "123" is stored as 123L. A non-numeric id makes Long.valueOf
                    // throw NumberFormatException, which aborts construction. The other two types
                    // use the text default. Empty values add no entry.
                    if (DimensionTypeEnum.OTHER != dimensionTypeEnum && DimensionTypeEnum.DENUMS != dimensionTypeEnum) {
                        if (StringUtils.isNotEmpty(defaultTextId)) {
                            DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                            if (dimDataType == DataType.LongType) {
                                newTargetFieldDVMap.put(targetNumberFormat, Long.valueOf(defaultTextId));
                            } else {
                                newTargetFieldDVMap.put(targetNumberFormat, defaultTextId);
                            }
                        }

                    } else {
                        if (StringUtils.isNotEmpty(defaultText)) {
                            newTargetFieldDVMap.put(targetNumberFormat, defaultText);
                        }

                    }
                }
                break;
            // 映射表
            case DERIVATION_MAPPING_TABLE:
                // 获取源字段分录
                DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
                // 获取目标字段分录
                DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
                // Source keys depend on the dimension type. Values are always the multi-value
                // source column passed through otherFormat.
                for (DynamicObject dy : mtSourceEntryEntity) {
                    DynamicObject sourceDy = dy.getDynamicObject("mt_source");
                    String mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
                    String mtMSourceFieldNumber = dy.getString("mt_m_sourcefield_number");

                    String mtSourceFieldNumberFormat = FieldUtil.modelFormat(mtSourceFieldNumber);
                    String number = sourceDy.getString("number");
                    String dimensionType = sourceDy.getString("dimensiontype");

                    String mtMSourceFieldNumberFormat = FieldUtil.otherFormat(mtMSourceFieldNumber);
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // For example, dimension "dept" whose column formats to "x" gives the key
                    // "dept_x". OTHER dimensions are keyed by the number alone, so two OTHER rows
                    // with the same number overwrite each other.
                    if (DimensionTypeEnum.OTHER != dimensionTypeEnum) {
                        String sourceField = number + "_" + mtSourceFieldNumberFormat;
                        newSourceFieldMap.put(sourceField, mtMSourceFieldNumberFormat);
                    } else {
                        newSourceFieldMap.put(number, mtMSourceFieldNumberFormat);
                    }

                }

                // Each row writes to three maps: the ordered multi-value map, the target-name map
                // and, if a default is set, the default map.
                for (DynamicObject dy : mtTargetEntryEntity) {
                    DynamicObject targetDy = dy.getDynamicObject("mt_target");

                    String mtTargetFieldNumber = dy.getString("mt_targetfield_number");
                    String mtMTargetFieldNumber = dy.getString("mt_m_targetfield_number");
                    String mtMDefaultText = dy.getString("mt_m_default_text_e");
                    String mtMDefaultTextId = dy.getString("mt_m_default_text");

                    String number = targetDy.getString("number");
                    String dimensionType = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");

                    String mtMTargetFieldNumberFormat = FieldUtil.otherFormat(mtMTargetFieldNumber);

                    // 目标多值字段映射，目标多值字段增加‘.’
                    String newTargetField = number + '.' + mtTargetFieldNumber;
                    // For example, "dept" with column "col1" gives "dept.col1", which maps to the
                    // raw multi-value column name, not the formatted one.
                    newTargetFieldToMTargetFieldMap.put(newTargetField, mtMTargetFieldNumber);

                    // Keyed only by the dimension number, so if one dimension appears in two rows
                    // the last row's column wins here. The ordered map above keeps both rows if
                    // their columns differ.
                    newTargetFieldMap.put(number, mtMTargetFieldNumberFormat);

                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // Uses the same default rule as the mapping-relationship branch, but reads the
                    // multi-value default fields and keys them by the formatted multi-value
                    // column.
                    if (DimensionTypeEnum.OTHER != dimensionTypeEnum && DimensionTypeEnum.DENUMS != dimensionTypeEnum) {
                        if (StringUtils.isNotEmpty(mtMDefaultTextId)) {
                            DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                            if (dimDataType == DataType.LongType) {
                                newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, Long.valueOf(mtMDefaultTextId));
                            } else {
                                newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, mtMDefaultTextId);
                            }
                        }


                    } else {
                        if (StringUtils.isNotEmpty(mtMDefaultText)) {
                            newTargetFieldDVMap.put(mtMTargetFieldNumberFormat, mtMDefaultText);
                        }

                    }
                }
                break;
            // Unhandled modes fall through here, so the fields become empty maps, not null.
            default:
                break;
        }
        // Assigning only after the switch means the fields are never seen half-filled by this
        // object's own code.
        this.targetFieldToMTargetFieldMap = newTargetFieldToMTargetFieldMap;
        this.sourceFieldMap = newSourceFieldMap;
        this.targetFieldMap = newTargetFieldMap;
        this.targetFieldDVMap = newTargetFieldDVMap;
    }

    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getSourceFieldMap() {
        return sourceFieldMap;
    }

    public Map<String, String> getTargetFieldMap() {
        return targetFieldMap;
    }

    public Map<String, Object> getTargetFieldDVMap() {
        return targetFieldDVMap;
    }

    public LinkedHashMap<String, String> getTargetFieldToMTargetFieldMap() {
        return targetFieldToMTargetFieldMap;
    }

    /**
     * Replaces only the ordered target map; the other three maps are untouched.
     */
    public void setTargetFieldToMTargetFieldMap(
            LinkedHashMap<String, String> targetFieldToMTargetFieldMap) {
        this.targetFieldToMTargetFieldMap = targetFieldToMTargetFieldMap;
    }

    @Override
    public String toString() {
        // Prints the rule through its own toString together with all four maps.
        return "DerivationRuleConfigDTO{" +
                "derivationRule=" + derivationRule +
                ", derivationMode='" + derivationMode + '\'' +
                ", targetFieldToMTargetFieldMap=" + targetFieldToMTargetFieldMap +
                ", sourceFieldMap=" + sourceFieldMap +
                ", targetFieldMap=" + targetFieldMap +
                ", targetFieldDVMap=" + targetFieldDVMap +
                '}';
    }
}
