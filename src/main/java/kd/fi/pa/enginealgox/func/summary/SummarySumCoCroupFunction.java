/*
 * Merges one key's existing summary row with its detail rows, emitting updated detail rows plus
 * one summary row, all in the detail row layout extended with a database-status field. coGroup
 * first settles the summary id, taking it from the first summary row or creating a new one, so
 * that every detail row emitted in the loop can carry it. Ordinary measure values from the details
 * are summed into an array in ordinaryMeasureNumberList order. The totals are then added onto the
 * existing summary row, which is flagged for update, or onto a new summary built from the first
 * detail row, which is flagged for insert.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

public class SummarySumCoCroupFunction extends CoGroupFunction{

    private static final long serialVersionUID = 6283742734407266652L;

    /**
     * 维度、指标、分析维度、属性维度
     */
    private final PARowMetaBuilder modelRowMetaBuilder;
    /**
     * 模型基础信息表行元数据
     */
    private final PARowMetaBuilder modelDetailRowMetaBuilder;
    /**
     * 结果行元数据
     */
    private final PARowMetaBuilder resultRowMetaBuilder;
    /**
     * id动态生成器
     */
    private final PAIdCreator idCreator;
    /**
     * 模型编号
     */
    private final String modelEntityNumber;
    /**
     * 度量list
     */
    private final List<String> measureNumberList;
    /**
     * 普通度量list
     */
    private final List<String> ordinaryMeasureNumberList;

    /**
     *
     * @param modelRowMeta 维度、指标、分析维度、属性维度
     * @param modelDetailRowMeta 模型基础信息表行元数据
     * @param modelEntityNumber 模型编号
     */
    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta, String modelEntityNumber, List<String> measureNumberList, List<String> ordinaryMeasureNumberList){
        this.modelEntityNumber = modelEntityNumber;
        this.measureNumberList = measureNumberList;
        this.ordinaryMeasureNumberList = ordinaryMeasureNumberList;
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);
        this.modelDetailRowMetaBuilder = new PARowMetaBuilder(modelDetailRowMeta);
        // Must run after modelDetailRowMetaBuilder is assigned, because the result layout is built
        // from it.
        this.resultRowMetaBuilder = initResultRowMetaBuilder();
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void coGroup(Iterable<RowX> sumIterable, Iterable<RowX> detailIterable, Collector collector) {
        PARowXProcessor summaryRowXProcessor = null;
        PARowXProcessor initRowXProcessor = null;
        Date curDate = new Date();
        String defaultValue = " ";
        // Holds one running total per ordinary measure, index-aligned with
        // ordinaryMeasureNumberList and started at zero so the additions need no null check; e.g.
        // details with amt 10, null and 5 leave amt at 15.
        BigDecimal [] ordinaryMeasureAmounts = new BigDecimal[this.ordinaryMeasureNumberList.size()];
        Arrays.fill(ordinaryMeasureAmounts, BigDecimal.ZERO);
        // 汇总数据
        Iterator<RowX> sumIterator = sumIterable.iterator();
        // 标志汇总是否存在
        boolean haveSum = sumIterator.hasNext();
        // 生成或提取汇总id
        Long summaryId;
        // Only the first summary row is read, and its id is reused so the detail rows point at the
        // existing summary; otherwise a fresh id is taken before the loop for the same reason.
        if (haveSum){
            RowX rowX = sumIterator.next();
            // The summary row is parsed with the model row layout, not the detail layout, and is
            // converted to the result layout only at output time.
            summaryRowXProcessor = this.modelRowMetaBuilder.create(rowX);
            summaryId = (Long) summaryRowXProcessor.getValue("id");
        } else {
            summaryId = this.idCreator.getId();
        }
        // 明细数据
        for(RowX rowX : detailIterable){
            PARowXProcessor detailRowXProcessor = this.modelDetailRowMetaBuilder.create(rowX);
            // 如果汇总不存在，根据第一条明细数据初始化一条汇总数据
            if(initRowXProcessor == null){
                // Built from the first detail row through createCopy, separately from
                // detailRowXProcessor; every measure in measureNumberList is then zeroed, so
                // measures outside the ordinary list stay zero in a newly created summary.
                initRowXProcessor = this.modelDetailRowMetaBuilder.createCopy(rowX);
                // 初始化度量值
                for(String measureNumber : measureNumberList){
                    initRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }
            // 获取修改度量值
            for(int i = 0; i < this.ordinaryMeasureNumberList.size(); i++){
                BigDecimal measureAmount = (BigDecimal)detailRowXProcessor.getValue(this.ordinaryMeasureNumberList.get(i));
                // Null amounts are skipped rather than added.
                if (measureAmount != null){
                    ordinaryMeasureAmounts[i] = ordinaryMeasureAmounts[i].add(measureAmount);
                }
            }
            // 更新明细信息
            PARowXProcessor detailResultRowXProcessor = this.resultRowMetaBuilder.createConversion(detailRowXProcessor);
            // Each detail row is emitted as used and detail-level, and is linked to summaryId.
            RowX resultRowX = detailResultRowXProcessor.updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("summaryid", summaryId)
                    .getRowX();
            collector.collect(resultRowX);
        }
        // 输出结果
        PARowXProcessor summaryResultRowXProcessor;
        if (haveSum){
            // 更新汇总
            summaryResultRowXProcessor = this.resultRowMetaBuilder.createConversion(summaryRowXProcessor);
            summaryResultRowXProcessor.updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.UPDATE_FLAG);
        }else{
            // 新生成汇总
            summaryResultRowXProcessor = this.resultRowMetaBuilder.createConversion(initRowXProcessor);
            summaryResultRowXProcessor.updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.ADD_FLAG);
            summaryResultRowXProcessor.updateValue("id", summaryId);
            summaryResultRowXProcessor.updateValue("createtime", curDate);
        }
        for (int i = 0; i < this.ordinaryMeasureNumberList.size(); i++){
            String number = this.ordinaryMeasureNumberList.get(i);
            BigDecimal ordinaryMeasureAmount = ordinaryMeasureAmounts[i];
            BigDecimal measureAmount = (BigDecimal)summaryResultRowXProcessor.getValue(number);
            // A null stored value is replaced by the total; otherwise the total is added to it,
            // e.g. a stored 100 plus a detail total of 15 gives 115.
            if (measureAmount == null){
                summaryResultRowXProcessor.updateValue(number, ordinaryMeasureAmount);
            }else{
                summaryResultRowXProcessor.updateValue(number, measureAmount.add(ordinaryMeasureAmount));
            }
        }
        // The summary row is emitted last, after all of its detail rows, marked unused, source
        // data and collect-level, with del set to -1.
        RowX rowX = summaryResultRowXProcessor.updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                .updateValue("del", -1L)
                .getRowX();
        collector.collect(rowX);
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }

    /**
     * 初始化结果行元数据
     * @return PARowMetaBuilder
     */
    private PARowMetaBuilder initResultRowMetaBuilder(){
        // The result layout is the detail layout plus a long database-status field, which coGroup
        // fills with either the update flag or the add flag.
        Field dbStatusField = new Field(BusinessAlgoXConstant.FIELD_DB_STATUS, DataType.LongType);
        return this.modelDetailRowMetaBuilder.addFields(dbStatusField);
    }
}
