/*
 * Holds the configuration and row layouts that a derivation run needs: the analysis model, log and
 * derivation rule configs, the model's ordinary measure numbers, the model detail row layout, and
 * the layout of the relationship or mapping-table rows the rule reads. Everything is computed once
 * in initBusiness, which the constructor calls only when a config manager is given. The helper
 * initializers read the config fields, so they must run after those fields are loaded.
 * getModelDetailDbOutput turns the detail layout into an insert into the model detail table.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.MeasureTypeEnum;

public class DerivationBusinessDTO extends AbstractBusinessDTO {

    /**
     * 模型信息配置dto
     */
    private AnalysisModelConfigDTO modelConfigDTO  = null;
    /**
     * 日志数据配置dto
     */
    private LogConfigDTO logConfigDTO = null;

    /**
     * 推导规则配置dto
     */
    private DerivationRuleConfigDTO derivationRuleConfigDTO = null;
    /**
     * 普通度量
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     * 模型详情行元数据
     */
    private RowMeta modelDetailRowMeta = null;
    /**
     * 关系、映射表行元数据
     */
    private RowMeta otherRowMeta = null;

    public DerivationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        // With a null manager nothing is initialized, and every getter returns null.
        if(configDTOManager != null){
            initBusiness();
        }
    }

    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // The three config lookups come first because each initializer below reads one of these
        // fields: initOtherRowMeta needs derivationRuleConfigDTO, and the other two need
        // modelConfigDTO.
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.derivationRuleConfigDTO = (DerivationRuleConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
        this.ordinaryMeasureNumberList = initOrdinaryMeasureNumberList();
        this.modelDetailRowMeta = initModelDetailRowMeta();
        this.otherRowMeta = initOtherRowMeta();
    }

    /**
     * 初始化普通度量
     * @return List<String>
     */
    private List<String> initOrdinaryMeasureNumberList(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        // Keeps only entries whose measure type matches the ordinary code, compared as text, in
        // measure_entry order; e.g. a model with one ordinary measure and one calculation measure
        // yields a one-element list.
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)){
                resultList.add(measure.getString("number"));
            }
        }
        return resultList;
    }

    /**
     * 初始化模型详情行元数据
     * @return RowMeta
     */
    private RowMeta initModelDetailRowMeta(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelDetailRowMeta(analysisModel);
    }

    /**
     * 初始化关系、映射表行元数据
     * @return RowMeta
     */
    private RowMeta initOtherRowMeta(){
        // 获取配置信息
        String derivationMode = this.derivationRuleConfigDTO.getDerivationMode();
        DerivationRule derivationRule = this.derivationRuleConfigDTO.getDerivationRule();
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        // Any derivation mode other than the two mapping cases yields a null otherRowMeta.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP: {
                // 关系构建成一行
                Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
                QFilter idFilter = new QFilter("id", "=", relationShipId);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_mappingrelationship", "id,number,sourcedim,targetdim", new QFilter[]{idFilter});
                DynamicObjectCollection sourceCollection = dynamicObject.getDynamicObjectCollection("sourcedim");
                DynamicObjectCollection targetCollection = dynamicObject.getDynamicObjectCollection("targetdim");
                // Columns are keyed by formatted name, so a repeated name keeps one column and the
                // last type written wins; source and target names pass through different
                // formatters.
                Map<String, DataType> mappingShipFieldMap = new HashMap<>(sourceCollection.size() + targetCollection.size());
                // 获取字段及对应数据类型
                sourceCollection.forEach(dy -> {
                    DynamicObject sourceDy = dy.getDynamicObject("fbasedataid");
                    String number = sourceDy.getString("number");
                    String type = sourceDy.getString("dimensiontype");
                    String entityNumber = sourceDy.getString("dimensionsource_id");
                    String fieldName = FieldUtil.sourceFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });
                targetCollection.forEach(dy -> {
                    DynamicObject targetDy = dy.getDynamicObject("fbasedataid");
                    String number = targetDy.getString("number");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");
                    String fieldName = FieldUtil.targetFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });
                // Column order follows HashMap iteration, not configuration order, so code reading
                // these rows should look fields up by name.
                Field[] mappingShipFields = mappingShipFieldMap.entrySet().stream().map(v -> new Field(v.getKey(), v.getValue())).toArray(Field[]::new);
                return new RowMeta(mappingShipFields);
            }
            case DERIVATION_MAPPING_TABLE: {
                // 获取表对应实体编号
                String mappingEntityNumber = derivationRule.getMappingMapType();
                DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
                DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
                Map<String, DataType> tableFieldFieldMap = new HashMap<>(mtSourceEntryEntity.size() + mtTargetEntryEntity.size());
                mtSourceEntryEntity.forEach(dy -> {
                    String number = dy.getString("mt_m_sourcefield_number");
                    String fieldName = FieldUtil.otherFormat(number);
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldFieldMap.put(fieldName, dataType);
                });
                mtTargetEntryEntity.forEach(dy -> {
                    String number = dy.getString("mt_m_targetfield_number");
                    String fieldName = FieldUtil.otherFormat(number);
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldFieldMap.put(fieldName, dataType);
                    // Each target field adds a second column, its value column, typed by the
                    // target dimension rather than by the mapping entity field.
                    DynamicObject targetDy = dy.getDynamicObject("mt_target");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");
                    DataType valueDataType = ModelUtil.getDimDataType(type, entityNumber);
                    String fieldValueName = FieldUtil.otherValueFormat(number);
                    tableFieldFieldMap.put(fieldValueName, valueDataType);
                });
                // The sequence column name is the text after the first space, e.g. "a b" gives
                // "b"; with no space, indexOf returns -1 and the whole string is used. The column
                // is typed as an integer.
                String seqField = derivationRule.getEntrySeqField();
                if (StringUtils.isNotEmpty(seqField)){
                    String field = seqField.substring(seqField.indexOf(' ') + 1);
                    tableFieldFieldMap.put(field, DataType.IntegerType);
                }
                Field[] tableFields = tableFieldFieldMap.entrySet().stream().map(v -> new Field(v.getKey(), v.getValue())).toArray(Field[]::new);
                return new RowMeta(tableFields);
            }
            default:
                return null;
        }
    }

    /**
     * 获取模型详情db输出对象
     * @return DbOutput
     */
    public DbOutput getModelDetailDbOutput(){
        // 生成插入模型详情数据sql
        String insertModelDetailSQL = SqlUtil.getInsertSQL(this.modelDetailRowMeta, this.modelConfigDTO.getModelDetailTableNumber());
        // 获取自定义函数模型详情输出对象
        return new DbOutput("fias", insertModelDetailSQL, this.modelDetailRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }

    /**
     * Returns the list built in initBusiness itself rather than a copy, so changes made by a
     * caller are seen by later callers.
     */
    public List<String> getOrdinaryMeasureNumberList() {
        return this.ordinaryMeasureNumberList;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    /**
     * Null when the derivation mode is neither mapping case, or when no config manager was given.
     */
    public RowMeta getOtherRowMeta() {
        return otherRowMeta;
    }
}
