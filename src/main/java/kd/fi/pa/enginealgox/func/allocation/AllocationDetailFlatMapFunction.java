/*
 * For each source row it splits the allocation measures across the receivers matched to the row's
 * group, emitting one detail row per receiver and then one offset row with those measures negated.
 * Receivers come from ReceiverRelateGroupWrapper as maps of field values plus a percentage share
 * rate. Result rows use the input meta extended with seven built-in fields; each gets a fresh id
 * from idCreator, and execparentbillid is set to the source row's id.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.engine.warpper.ReceiverRelateGroupWrapper;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 通用接收方分摊时的明细处理逻辑
 * 产生分摊获得数据和分摊抵消数据
 */
public class AllocationDetailFlatMapFunction extends FlatMapFunction {
	private static final long serialVersionUID = -3757237256159324480L;
	/**
	 * Must match the key under which ReceiverRelateGroupWrapper writes each receiver's rate.
	 */
	private final static String ALLOCATION_RATE = "sharerate";
	// rowMeta构造器
	private final PARowMetaBuilder rowMetaBuilder;
	// 结果行的rowMeta构造器
	private final PARowMetaBuilder resultRowMetaBuilder;
	private final PAIdCreator idCreator;
	private final Long executionLogId;
	private final Long ruleExecutionLogId;
	private final List<String> modelHashDimensionNumberList;
	/**
	 * Only these measures are distributed; every other model measure is zeroed in output rows.
	 */
	private final List<String> allocationMeasureNumberList;
	private final List<String> modelMeasureNumberList;
	private final ReceiverRelateGroupWrapper receiverRelateGroupWrapper;

	public AllocationDetailFlatMapFunction(RowMeta rowMeta, Long executionLogId, Long ruleExecutionLogId,
										   List<String> modelHashDimensionNumberList,
										   List<String> allocationMeasureNumberList,
										   List<String> modelMeasureNumberList,
										   ReceiverRelateGroupWrapper receiverRelateGroupWrapper) {

		this.executionLogId = executionLogId;
		this.ruleExecutionLogId = ruleExecutionLogId;
		this.modelHashDimensionNumberList = modelHashDimensionNumberList;
		this.allocationMeasureNumberList = allocationMeasureNumberList;
		this.modelMeasureNumberList = modelMeasureNumberList;
		this.receiverRelateGroupWrapper = receiverRelateGroupWrapper;
		this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
		// Must run after rowMetaBuilder is set, since initResultRowMetaBuilder extends it.
		this.resultRowMetaBuilder = this.initResultRowMetaBuilder();
		this.idCreator = new PAIdCreator();
	}

	@Override
	public void flatMap(RowX rowX, Collector collector) {
		// 匹配不到接收方，则中断，不生成结果
		boolean isEmpty = receiverRelateGroupWrapper.isEmpty();
		// In the ungrouped case with no receivers, the row yields nothing, not even an offset.
		if (isEmpty) {
			return;
		}
		PARowXProcessor rowXProcessor = this.rowMetaBuilder.create(rowX);
		List<Map<String, String>> receiverList = receiverRelateGroupWrapper.achieveReceiver(rowXProcessor);
		// With no receivers for this group nothing is emitted, so an offset row is only written
		// alongside allocation rows.
		if (CollectionUtils.isEmpty(receiverList)) {
			return;
		}

		// 处理生成分摊目标数据
		this.createAllocationData(rowX, collector, receiverList);

		// 生成与分摊数据相反的数据(金额取负)
		this.createOffsetData(rowX, collector);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.resultRowMetaBuilder.getRowMeta();
	}

	private void createAllocationData(RowX rowX, Collector collector, List<Map<String, String>> receiverList) {
		PARowXProcessor rowXProcessor = this.rowMetaBuilder.create(rowX);
		Date curDate = new Date();
		String defaultValue = " ";
		// Running sums of amounts already given to earlier receivers, indexed by position in
		// allocationMeasureNumberList.
		BigDecimal[] allocatedTotals = new BigDecimal[this.modelMeasureNumberList.size()];
		Arrays.fill(allocatedTotals, BigDecimal.ZERO);
		for (int i = 0; i < receiverList.size(); i++) {
			// 获取下一个接收方
			Map<String, String> receiverMap = receiverList.get(i);
			long detailId = this.idCreator.getId();
			// A fresh conversion per receiver means each measure read below is the source's full
			// amount, not an earlier receiver's share.
			PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(rowXProcessor);
			// Read before id is overwritten, so this is the source row's id.
			Object summaryId = resultRowXProcessor.getValue("id");
			// 比例字段
			BigDecimal rate = BigDecimal.ZERO;
			for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// 分摊比例字段单独取出，其余字段按原类型写入结果行
				if (ALLOCATION_RATE.equals(key)) {
					rate = new BigDecimal(value);
				} else {
					// Type follows the converted row's current value: Long fields get a parsed
					// Long when the text is not blank, otherwise the text is written as is.
					if (resultRowXProcessor.getValue(key) instanceof Long && !StringUtils.isBlank(value)) {
						resultRowXProcessor.updateValue(key, Long.valueOf(value));
					} else {
						resultRowXProcessor.updateValue(key, value);
					}
				}
			}
			// 度量字段的值只处理分摊度量字段，其余度量字段的值都置为0
			BigDecimal receiverAmount;
			for (String measureNumber : this.modelMeasureNumberList) {
				if (this.allocationMeasureNumberList.contains(measureNumber)) {
					BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
					// The last receiver takes the remainder so shares sum exactly to the source;
					// for 100 split at 33.33333333, 33.33333333 and 33.33333334 the amounts are
					// 33.33333333, 33.33333333 and 100 − 66.66666666 = 33.33333334.
					if(i == receiverList.size() - 1) {
						//最后一行金额取总金额-其他行分摊的金额，解决精度问题
						receiverAmount = measureAmount.subtract(allocatedTotals[this.allocationMeasureNumberList.indexOf(measureNumber)]);
					}else {
						//100：比例字段的单位是*100的%
						receiverAmount = measureAmount.multiply(rate)
								.divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
						allocatedTotals[this.allocationMeasureNumberList.indexOf(measureNumber)] = allocatedTotals[this.allocationMeasureNumberList.indexOf(measureNumber)].add(receiverAmount);
					}
					resultRowXProcessor.updateValue(measureNumber, receiverAmount);
				} else {
					// Zeroing keeps non-allocated measures from being repeated on every receiver
					// row.
					resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
				}
			}
			// 特殊字段的处理
			RowX allocationRowX = resultRowXProcessor.updateValue("id", detailId)
					.updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
					.updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
					.updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
					.updateValue("del", -1L)
					.updateValue("createtime", curDate)
					.updateValue("sourceformid", defaultValue)
					.updateValue("sourcebillid", 0L)
					.updateValue("execlogid", this.executionLogId)
					.updateValue("subexeclogid", this.ruleExecutionLogId)
					.updateValue("execparentbillid", summaryId)
					.updateValue("createstamp", curDate.getTime()).getRowX();
			// 生成维度hash
			int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
			// Recomputed because receiver fields replaced dimension values; skipped when the meta
			// has no dimhash.
			if (index >= 0) {
				allocationRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(),
						allocationRowX, this.modelHashDimensionNumberList));
			}
			collector.collect(allocationRowX);
		}
	}

	/**
	 * Emits one row at the source's dimensions whose allocation measures are negated, so it
	 * cancels at the source what the detail rows add at the receivers.
	 */
	private void createOffsetData(RowX rowX, Collector collector) {
		PARowXProcessor rowXProcessor = this.rowMetaBuilder.create(rowX);
		PARowXProcessor resultRowXProcessor = this.resultRowMetaBuilder.createConversion(rowXProcessor);
		long detailId = this.idCreator.getId();
		Object summaryId = resultRowXProcessor.getValue("id");

		Date curDate = new Date();
		String defaultValue = " ";

		// 度量字段的值：取负
		for (String measureNumber : this.modelMeasureNumberList) {
			if (this.allocationMeasureNumberList.contains(measureNumber)) {
				// Each allocation measure must hold a BigDecimal here, or the cast fails.
				BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
				resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
			} else {
				resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
			}

		}

		// 特殊字段的处理
		RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
				.updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
				.updateValue("datastatus", DataStatusEnum.OFF_ALLOCATE.getLongCode())
				.updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
				.updateValue("del", -1L)
				.updateValue("createtime", curDate)
				.updateValue("sourceformid", defaultValue)
				.updateValue("sourcebillid", 0L)
				.updateValue("execlogid", this.executionLogId)
				.updateValue("subexeclogid", this.ruleExecutionLogId)
				.updateValue("execparentbillid", summaryId)
				.updateValue("createstamp", curDate.getTime()).getRowX();
		// 生成维度hash
		int index = resultRowXProcessor.getRowMeta().getFieldIndex("dimhash", false);
		if (index >= 0) {
			// The hash reflects the source dimensions, since no receiver values were applied.
			offSetRowX.set(index, AnalysisModelHashUtil.calculateDimHash(resultRowXProcessor.getRowMeta(), offSetRowX,
					this.modelHashDimensionNumberList));
		}

		collector.collect(offSetRowX);
	}

	/**
	 * 使用了算法引擎X的RowMeta,放入了一些必需的内置字段
	 */
	private PARowMetaBuilder initResultRowMetaBuilder() {
		Field summaryIdField = new Field("summaryid", DataType.LongType);
		Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
		Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
		Field execLogIdField = new Field("execlogid", DataType.LongType);
		Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
		Field execParentBillId = new Field("execparentbillid", DataType.LongType);
		Field createStamp = new Field("createstamp", DataType.LongType);

		// The offset and allocation rows write sourcebillid, sourceformid, execlogid,
		// subexeclogid, execparentbillid and createstamp, so these fields must exist in the result
		// meta.
		return this.rowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField,
				subExecLogIdField, execParentBillId, createStamp);
	}
}
