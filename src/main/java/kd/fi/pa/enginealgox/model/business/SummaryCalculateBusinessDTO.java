/*
 * Prepares the row layouts, database outputs, and period and measure settings for a summary and
 * calculation run of an analysis model. initBusiness, which the constructor calls when a config
 * manager is given, loads the model and log configs. It builds a full insert layout for the model
 * table and narrower update layouts for model measures, for dimhash and for detail rows, then
 * collects the period dimension and the calculation measures. The DbOutput getters pair these
 * layouts with SQL from SqlUtil for either the model table or the model detail table.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class SummaryCalculateBusinessDTO extends AbstractBusinessDTO {

    /**
     * 模型信息配置dto对象
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;
    /**
     * 日志信息配置dto对象
     */
    private LogConfigDTO logConfigDTO = null;
    /**
     * 插入模型表行元数据
     */
    private RowMeta insertModelRowMeta = null;
    /**
     * 更新模型表行元数据
     */
    private RowMeta updateModelRowMeta = null;
    /**
     * 更新模型表dimhash行元数据
     */
    private RowMeta updateDimHashRowMeta = null;
    /**
     * 更新模型详情表行元数据
     */
    private RowMeta updateModelDetailRowMeta = null;
    /**
     * 时间类型
     */
    private Long periodTypeId = null;
    /**
     * 时间编号
     */
    private String periodSourceNumber = null;
    /**
     * 计算度量编号
     */
    private List<String> calculateMeasureNumberList = null;
    /**
     * 计算度量时间类型属性编号
     */
    private List<String> calMeaAttrNumberList = null;
    /**
     * 计算度量 -> 度量映射关系
     */
    private Map<String, String> calMeaMappingMap = null;
    /**
     * 计算度量 -> 属性编号映射关系
     */
    private Map<String, String> calAttrMappingMap = null;

    /**
     * True only when both the model entity and the model detail entity pass
     * AnalysisModelHashUtil's dimhash check; it stays false when no config manager was given.
     */
    private boolean modelContainsDimHash = false;

    public SummaryCalculateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if(configDTOManager != null){
            initBusiness();
        }
    }

    @Override
    public final void initBusiness(){
        ConfigDTOManager configDTOManager = getConfigDTOManager();
        // The configs are fetched first because every layout and setting built below reads
        // modelConfigDTO.
        this.modelConfigDTO = (AnalysisModelConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = (LogConfigDTO) configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.insertModelRowMeta = initInsertModelRowMeta();
        this.updateModelRowMeta = initUpdateModelRowMeta();
        this.updateDimHashRowMeta = initUpdateDimHashRowMeta();
        this.updateModelDetailRowMeta = initUpdateModelDetailRowMeta();
        initModelPeriod();
        initModelMeasure();
        this.modelContainsDimHash = AnalysisModelHashUtil.isModelContainsDimHash(this.modelConfigDTO.getModelDetailEntityNumber()) &&
                AnalysisModelHashUtil.isModelContainsDimHash(this.modelConfigDTO.getModelEntityNumber());
    }

    /**
     * 初始化插入模型表行元数据
     * @return RowMeta
     */
    private RowMeta initInsertModelRowMeta() {
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        return ModelUtil.getModelRowMeta(analysisModel);
    }

    /**
     * 初始化更新模型表行元数据
     * @return RowMeta
     */
    private RowMeta initUpdateModelRowMeta() {
        // 获取自定义函数输出数据类型
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The update layout is every model measure followed by id, so it carries only measure
        // values plus id; e.g. measures m1 and m2 give the fields m1, m2, id.
        List<String> fieldList = new ArrayList<>(this.modelConfigDTO.getModelMeasureNumberList().size());
        fieldList.addAll(this.modelConfigDTO.getModelMeasureNumberList());
        fieldList.add("id");
        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    private RowMeta initUpdateDimHashRowMeta() {
        // A fixed two-column layout, dimhash then id, shared by the model table and detail table
        // dimhash updates.
        return new RowMeta(new String[]{"dimhash", "id"}, new DataType[]{DataType.StringType, DataType.LongType});
    }

    /**
     * 初始化更新模型明细表行元数据
     * @return RowMeta
     */
    private RowMeta initUpdateModelDetailRowMeta(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The detail update layout carries operationstatus and summaryid, which the summing
        // co-group function also sets on detail rows, followed by id.
        List<String> basicFields = new ArrayList<>(2);
        basicFields.add("operationstatus"); // 业务状态
        basicFields.add("summaryid"); // 汇总id
        List<String> fieldList = new ArrayList<>(basicFields.size());
        fieldList.addAll(basicFields);
        fieldList.add("id");
        return ModelUtil.getModelDetailRowMeta(analysisModel, fieldList);
    }

    /**
     * 初始化模型时间信息
     */
    private void initModelPeriod(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // Takes the first dimension entry marked as the period dimension and stops; if no entry is
        // marked, periodTypeId and periodSourceNumber stay null.
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)){
                DynamicObject dimension = entry.getDynamicObject("dimension");
                this.periodTypeId = dimension.getLong("group_id");
                this.periodSourceNumber = dimension.getString("dimensionsource.number");
                break;
            }
        }
    }

    /**
     * 初始化模型度量信息
     */
    private void initModelMeasure(){
        // The collections are recreated on each call, so running initBusiness again does not
        // duplicate entries.
        this.calculateMeasureNumberList = new ArrayList<>();
        this.calMeaAttrNumberList = new ArrayList<>();
        this.calMeaMappingMap = new HashMap<>();
        this.calAttrMappingMap = new HashMap<>();
        DynamicObjectCollection measureEntry = this.modelConfigDTO.getAnalysisModel().getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if (String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)){
                String measureNumber = measure.getString("number");
                String dimAttrNumber = measure.getString("dimensionattrnb");
                // calculateMeasureNumberList and calMeaAttrNumberList grow together, so the same
                // index gives a calculation measure and its attribute number; calMeaMappingMap
                // links that measure to the one named in its measure.number field.
                this.calculateMeasureNumberList.add(measureNumber);
                this.calMeaAttrNumberList.add(dimAttrNumber);
                this.calMeaMappingMap.put(measureNumber, measure.getString("measure.number"));
                // Quarter is checked before year, so an attribute number containing both maps to
                // the quarter constant, and one containing neither gets no entry in
                // calAttrMappingMap.
                if (dimAttrNumber.contains(BusinessAlgoXConstant.QUARTER_AGG_PERIOD)){
                    this.calAttrMappingMap.put(measureNumber, BusinessAlgoXConstant.QUARTER_AGG_PERIOD);
                }else if (dimAttrNumber.contains(BusinessAlgoXConstant.YEAR_AGG_PERIOD)){
                    this.calAttrMappingMap.put(measureNumber, BusinessAlgoXConstant.YEAR_AGG_PERIOD);
                }
            }
        }
    }

    /**
     * 生成插入模型数据输出对象
     * @return DbOutput
     */
    public DbOutput getInsertModelDbOutput(){
        // 生成插入模型数据sql
        String insertModelSQL = SqlUtil.getInsertSQL(this.insertModelRowMeta, this.modelConfigDTO.getModelTableNumber());
        // 获取模型输出对象
        return new DbOutput("fias", insertModelSQL, this.insertModelRowMeta);
    }

    /**
     * 生成更新模型数据输出对象
     * @return DbOutput
     */
    public DbOutput getUpdateModelDbOutput(){
        // 生成更新模型数据sql
        String modelUpdateSQL = SqlUtil.getUpdateSQL(this.updateModelRowMeta, this.modelConfigDTO.getModelTableNumber());
        // 获取模型更新输出对象
        return new DbOutput("fias", modelUpdateSQL, this.updateModelRowMeta);
    }

    /**
     * isDetail selects the model detail table instead of the model table; the layout is the same
     * two-column dimhash one either way.
     */
    public DbOutput getUpdateDimHashDbOutput(boolean isDetail){
        String modelUpdateSQL = SqlUtil.getUpdateSQL(this.updateDimHashRowMeta, isDetail ? this.modelConfigDTO.getModelDetailTableNumber() : this.modelConfigDTO.getModelTableNumber());
        return new DbOutput("fias", modelUpdateSQL, this.updateDimHashRowMeta);
    }

    /**
     * Builds the same SQL as getUpdateDimHashDbOutput, for callers that execute it without a
     * DbOutput.
     */
    public String getUpdateDimHashSql(boolean isDetail){
        return SqlUtil.getUpdateSQL(this.updateDimHashRowMeta, isDetail ? this.modelConfigDTO.getModelDetailTableNumber() : this.modelConfigDTO.getModelTableNumber());
    }

    /**
     * 生成更新模型详情数据输出对象
     * @return DbOutput
     */
    public DbOutput getUpdateModelDetailDbOutput(){
        // 生成更新模型详情数据sql
        String modelDetailUpdateSQL = SqlUtil.getUpdateSQL(this.updateModelDetailRowMeta, this.modelConfigDTO.getModelDetailTableNumber());
        // 生成更新模型详情数据输出对象
        return new DbOutput("fias", modelDetailUpdateSQL, this.updateModelDetailRowMeta);
    }

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public RowMeta getInsertModelRowMeta() {
        return insertModelRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }

    public RowMeta getUpdateModelDetailRowMeta() {
        return updateModelDetailRowMeta;
    }

    /**
     * Null when the model has no dimension entry marked as the period dimension.
     */
    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    public List<String> getCalculateMeasureNumberList() {
        return calculateMeasureNumberList;
    }

    public List<String> getCalMeaAttrNumberList() {
        return calMeaAttrNumberList;
    }

    public Map<String, String> getCalMeaMappingMap() {
        return calMeaMappingMap;
    }

    public Map<String, String> getCalAttrMappingMap() {
        return calAttrMappingMap;
    }

    public boolean isModelContainsDimHash() {
        return modelContainsDimHash;
    }
}
