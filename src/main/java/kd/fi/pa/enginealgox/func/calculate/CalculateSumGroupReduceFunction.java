/*
 * Computes running totals inside each group that the engine hands over. The group's rows are
 * wrapped by rowMetaBuilder, sorted by periodnumber and walked in that order. For every measure in
 * calMeaNumberList, the total is the previous row's total plus this row's mapped source measure,
 * and it restarts when the mapped accumulation attribute changes. Each updated row becomes the
 * predecessor of the next one. Rows whose data status equals PREVIOUS_FLAG feed the total but are
 * not collected.
 */
package kd.fi.pa.enginealgox.func.calculate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;

/**
 * @Description 按期间顺序分组累加计算：
 * 累计指标 = 上一行累计指标 + 本行源指标（累加属性不同时重新开始累计）
 */
public class CalculateSumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8217143669286983376L;
    /**
     * Reads the input rows and builds the output copies, so the result meta is the input meta.
     */
    private final PARowMetaBuilder rowMetaBuilder;
    /**
     * 待计算的指标列表
     */
    private final List<String> calMeaNumberList;
    /**
     * 指标和源指标映射
     */
    private final Map<String, String> calMeaMappingMap;
    /**
     * 指标和累加属性映射
     */
    private final Map<String, String> calAttrMappingMap;


    /**
     * All three collections are keyed by the measure names in calMeaNumberList. A measure that is
     * missing from either map is skipped in reduce and keeps the value it was copied with.
     */
    public CalculateSumGroupReduceFunction(RowMeta rowMeta, List<String> calMeaNumberList, Map<String, String> calMeaMappingMap, Map<String, String> calAttrMappingMap) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.calAttrMappingMap = calAttrMappingMap;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 拿到rowX的数据构建出paRowXProcessor，进行排序
        List<PARowXProcessor> list = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.SORTED), false)
                .map(rowMetaBuilder::create)
                .sorted((row1, row2) -> {
                    // Rows are ordered ascending only when both periodnumber values are Integer.
                    // Any other pair compares as equal.
                    Object periodNumber1 = row1.getValue("periodnumber");
                    Object periodNumber2 = row2.getValue("periodnumber");
                    // 将对象转换为 Integer，并进行比较
                    if (periodNumber1 instanceof Integer && periodNumber2 instanceof Integer) {
                        return ((Integer) periodNumber1).compareTo((Integer) periodNumber2);
                    }
                    // 如果无法转换为 Integer，返回 0 表示不改变顺序
                    return 0;
                })
                .collect(Collectors.toList());
        // Stays null until the first row is handled. After that it holds the previous row's
        // updated copy, so each total builds on the output values and not on the input values.
        PARowXProcessor preRowXProcessor = null;
        for (PARowXProcessor rowXProcessor : list) {
            // The total is written into a converted copy, and that copy is the row that gets
            // emitted.
            PARowXProcessor newRowXProcessor = rowMetaBuilder.createConversion(rowXProcessor);
            for (final String calMeaNumber : calMeaNumberList) {
                final String ordMeaNumber = calMeaMappingMap.get(calMeaNumber);
                final String aggAttrNumber = calAttrMappingMap.get(calMeaNumber);
                if (!StringUtils.isEmpty(ordMeaNumber) && !StringUtils.isEmpty(aggAttrNumber)) {
                    // The first row starts its total at the source value as it is, with no
                    // null-to-zero step.
                    if (preRowXProcessor == null) {
                        // 获取实际的ordMeaRowValue
                        final BigDecimal ordMeaValue = (BigDecimal) newRowXProcessor.getValue(ordMeaNumber);
                        newRowXProcessor.updateValue(calMeaNumber, ordMeaValue);
                    } else {
                        final Object preRefProp = preRowXProcessor.getValue(aggAttrNumber);
                        final Object newRefProp = newRowXProcessor.getValue(aggAttrNumber);
                        // A change in the accumulation attribute restarts the total at this row's
                        // source value. Two empty attributes count as the same.
                        if (Objects.equals(preRefProp, newRefProp)) {
                            // Example: periods 1, 2, 3 with attribute A, A, B and source values
                            // 10, 5, 7 give totals 10, 15, 7. A null previous total or a null
                            // source value counts as zero here.
                            BigDecimal calMeaValue = (BigDecimal) preRowXProcessor.getValue(calMeaNumber);
                            BigDecimal ordMeaValue = (BigDecimal) newRowXProcessor.getValue(ordMeaNumber);
                            if (calMeaValue == null) {
                                calMeaValue = BigDecimal.ZERO;
                            }
                            if (ordMeaValue == null) {
                                ordMeaValue = BigDecimal.ZERO;
                            }
                            newRowXProcessor.updateValue(calMeaNumber, calMeaValue.add(ordMeaValue));
                        } else {
                            final BigDecimal ordMeaValue = (BigDecimal) newRowXProcessor.getValue(ordMeaNumber);
                            newRowXProcessor.updateValue(calMeaNumber, ordMeaValue);
                        }
                    }
                }
            }
            // The predecessor is set before the status check, so a PREVIOUS_FLAG row still seeds
            // the next total. For example, a flagged row with total 100 followed by a
            // same-attribute row with source 10 gives 110, and only the second row is emitted.
            preRowXProcessor = newRowXProcessor;
            if ((Long) newRowXProcessor.getValue(BusinessAlgoXConstant.FIELD_DB_STATUS) == BusinessAlgoXConstant.PREVIOUS_FLAG) {
                continue;
            }
            // 放入Collector
            collector.collect(newRowXProcessor.getRowX());
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output meta is the same meta the input rows were read with.
        return rowMetaBuilder.getRowMeta();
    }
}
