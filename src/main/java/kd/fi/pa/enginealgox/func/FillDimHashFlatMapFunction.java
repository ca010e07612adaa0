/*
 * Fills in a missing dimension hash on each row. When the meta has a dimhash field and a row's
 * value is blank, it computes the hash from the model hash dimensions, emits a copy marked with
 * collect status 99, then writes the same hash into the original and emits that too, so such rows
 * come out twice. Other rows pass through once, and the result meta is the input meta.
 */
package kd.fi.pa.enginealgox.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.pa.utils.AnalysisModelHashUtil;

/**
 * 补齐分析模型维的hash字段
 */
public class FillDimHashFlatMapFunction extends FlatMapFunction {
	public static final long FLAG_DIM_HASH_CHANGED = 99L;
	private final RowMeta rowMeta;
	private final List<String> modelHashDimensionNumberList;
	private final int dimHashIndex;
	private final int collectStatusIndex;
	
	public FillDimHashFlatMapFunction(RowMeta rowMeta,List<String> modelHashDimensionNumberList) {
		this.rowMeta = rowMeta;
		this.modelHashDimensionNumberList=modelHashDimensionNumberList;
		// Passing false allows a missing field; the negative index is checked in flatMap.
		this.dimHashIndex = rowMeta.getFieldIndex("dimhash", false);
		this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
	}

	@Override
	public void flatMap(RowX rowX, Collector collector) {
		if(dimHashIndex>=0){
			String dimHash = rowX.getString(dimHashIndex);
			if(StringUtils.isBlank(dimHash)){
				RowX copyRowX = rowX.copy();
				// The hash is computed from the original row, whose dimension values match the
				// copy.
				dimHash = AnalysisModelHashUtil.calculateDimHash(this.rowMeta,rowX,this.modelHashDimensionNumberList);
				copyRowX.set(dimHashIndex, dimHash);
				// Only the copy is flagged 99; the original keeps its collect status.
				copyRowX.set(collectStatusIndex, FLAG_DIM_HASH_CHANGED);
				collector.collect(copyRowX);
				// 设置原来的维度hash，以便能够正常匹配
				rowX.set(dimHashIndex, dimHash);
			}
		}
		// 正常结果往下传
		collector.collect(rowX);
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
	
}
