/*
 * Loads one analysis-model record and derives from it everything later steps read: the entity and
 * table names for the model and its detail, the dimension numbers in entry order with the
 * organisation and period dimensions picked out, the hash-combination dimensions, and the measure
 * numbers with the ordinary ones split off. The constructor loads only when an id is given, so
 * with a null id every derived field stays null. The load order is fixed: the basic step must run
 * first, because the dimension and measure steps read the record it stores. After construction the
 * data is only read through getters.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * @Description 分析模型配置参数
 */
public class AnalysisModelConfigDTO extends AbstractConfigDTO{


    /**
     * Fixed serial version, so serialized instances stay readable only while this value stays the
     * same.
     */
    private static final long serialVersionUID = 1830493933685202977L;

    /**
     * 分析模型id
     */
    private final Long analysisModelId;

    /**
     * 分析模型对象
     */
    private DynamicObject analysisModel = null;

    /**
     * 分析模型entity
     */
    private String modelEntityNumber = null;

    /**
     * 分析模型table
     */
    private String modelTableNumber = null;

    /**
     * 分析模型明细entity
     */
    private String modelDetailEntityNumber = null;

    /**
     * 分析模型明细table
     */
    private String modelDetailTableNumber = null;

    /**
     * 模型维度
     */
    private List<String> modelDimensionNumberList = null;

    /**
     * 模型哈希组合维度
     */
    private List<String> modelHashDimensionNumberList = null;

    /**
     * 组织维度
     */
    private String orgDimNumber;

    /**
     * 期间维度
     */
    private String periodDimNumber;

    /**
     * 模型指标
     */
    private List<String> modelMeasureNumberList = null;

    /**
     * 普通指标列表
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     *  ORM数据输入的并发度
     */
    private int ormInputParallelism = 4;


    /**
     * A non-null id starts the data read during construction; a null id skips it, and every getter
     * except the id and the parallelism then returns null.
     */
    public AnalysisModelConfigDTO(Long analysisModelId) {
        this.analysisModelId = analysisModelId;

        if (analysisModelId != null){
            initConfig();
        }
    }

    /**
     * Final, so subclasses cannot reorder the steps; calling it again reloads the record and
     * replaces every list with a new one.
     */
    @Override
    public final void initConfig() {
        // 初始化分析模型基本信息
        this.initModelBasic();

        // 初始化模型维度
        this.initModelDimension();

        // 初始化模型指标
        this.initModelMeasure();

    }

    /**
     * 初始化分析模型基本信息
     */
    private void initModelBasic() {
        // All four names below are built from the same "tablenumber" value, so the model and its
        // detail always refer to the same table number.
        analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        modelEntityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        modelTableNumber = PACommonConstans.buildTableName(analysisModel.getString("tablenumber"));
        modelDetailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        modelDetailTableNumber = PACommonConstans.buildDetailTableName(analysisModel.getString("tablenumber"));
    }

    /**
     * 初始化模型维度
     */
    private void initModelDimension() {
        // The list keeps entry order and does not remove duplicate dimension numbers.
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        modelDimensionNumberList = new ArrayList<>();
        for (DynamicObject entry : dimensionEntry) {
            DynamicObject dim = entry.getDynamicObject("dimension");
            String dimNumber = dim.getString("number");
            String necessity = entry.getString("necessity_dim");
            // 设置组织维度
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                orgDimNumber = dimNumber;
            }
            // 设置期间维度
            else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                periodDimNumber = dimNumber;
            }

            modelDimensionNumberList.add(dimNumber);
        }

        // 模型哈希组合维度
        modelHashDimensionNumberList = AnalysisModelHashUtil.queryModelHashDimension(analysisModel);
    }

    /**
     * 初始化模型指标
     */
    private void initModelMeasure() {
        // The ordinary list is a subset of the full list, kept in the same entry order.
        modelMeasureNumberList = new ArrayList<>();
        ordinaryMeasureNumberList = new ArrayList<>();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            // 获取指标类型
            String measureType = measure.getString("measuretype");
            // 指标Number
            String measureNumber = measure.getString("number");
            // 普通指标
            if (String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                ordinaryMeasureNumberList.add(measureNumber);
            }
            modelMeasureNumberList.add(measureNumber);
        }
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public String getModelTableNumber() {
        return modelTableNumber;
    }

    public String getModelDetailEntityNumber() {
        return modelDetailEntityNumber;
    }

    public String getModelDetailTableNumber() {
        return modelDetailTableNumber;
    }

    /**
     * Getters return the internal lists themselves, not copies, so a caller's changes are seen by
     * every other holder of this object.
     */
    public List<String> getModelDimensionNumberList() {
        return modelDimensionNumberList;
    }

    public List<String> getModelHashDimensionNumberList() {
        return modelHashDimensionNumberList;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public List<String> getModelMeasureNumberList() {
        return modelMeasureNumberList;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
    }

    /**
     * Never reassigned in this class, so this is always 4.
     */
    public int getOrmInputParallelism() {
        return ormInputParallelism;
    }

    @Override
    public String toString() {
        // Omits the hash dimensions, the org and period dimensions, the ordinary measures and the
        // parallelism.
        return "AnalysisModelConfigDTO{" +
                "analysisModelId=" + analysisModelId +
                ", analysisModel=" + analysisModel +
                ", modelEntityNumber='" + modelEntityNumber + '\'' +
                ", modelTableNumber='" + modelTableNumber + '\'' +
                ", modelDetailEntityNumber='" + modelDetailEntityNumber + '\'' +
                ", modelDetailTableNumber='" + modelDetailTableNumber + '\'' +
                ", modelDimensionNumberList=" + modelDimensionNumberList +
                ", modelMeasureNumberList=" + modelMeasureNumberList +
                '}';
    }
}
