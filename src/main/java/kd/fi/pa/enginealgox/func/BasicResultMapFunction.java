package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;

/**
 * Maps each row to the result meta by field name: result fields the input lacks stay empty and
 * input fields the result lacks are dropped.
 */
public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -1453978702118763506L;

    private final PARowMetaBuilder inputRowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    public BasicResultMapFunction(RowMeta inputMeta, RowMeta resultMeta) {
        this.inputRowMetaBuilder = new PARowMetaBuilder(inputMeta);
        this.resultRowMetaBuilder = new PARowMetaBuilder(resultMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        return resultRowMetaBuilder.createConversion(inputRowMetaBuilder.create(rowX)).getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }
}
