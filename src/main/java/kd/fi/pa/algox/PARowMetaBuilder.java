package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * Builds PARowXProcessors over rows of one RowMeta, so functions can read and write row values by
 * field name.
 */
public class PARowMetaBuilder implements Serializable {

    private static final long serialVersionUID = 5021795387946124387L;

    private final RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Wraps the given row itself: updates change that row.
     */
    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX);
    }

    /**
     * A new row of this meta with every value empty.
     */
    public PARowXProcessor createNew() {
        return new PARowXProcessor(rowMeta, new RowX(rowMeta.getFieldCount()));
    }

    /**
     * A new row of this meta filled from src by field name, including its id. Fields src does not
     * have stay empty, and fields only src has are dropped.
     */
    public PARowXProcessor createConversion(PARowXProcessor src) {
        RowMeta srcMeta = src.getRowMeta();
        RowX srcRowX = src.getRowX();
        RowX rowX = new RowX(rowMeta.getFieldCount());
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            int srcIndex = srcMeta.getFieldIndex(rowMeta.getField(i).getName(), false);
            if (srcIndex >= 0) {
                rowX.set(i, srcRowX.get(srcIndex));
            }
        }
        return new PARowXProcessor(rowMeta, rowX);
    }

    /**
     * Wraps a copy of the row, so updates leave the given row as it was.
     */
    public PARowXProcessor createCopy(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX.copy());
    }

    /**
     * A new builder whose meta is this meta followed by the given fields (a field this meta
     * already has is not added again). This builder is left unchanged.
     */
    public PARowMetaBuilder addFields(Field... fields) {
        List<Field> allFields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (Field field : fields) {
            if (rowMeta.getFieldIndex(field.getName(), false) < 0) {
                allFields.add(field);
            }
        }
        return new PARowMetaBuilder(new RowMeta(allFields.toArray(new Field[0])));
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
