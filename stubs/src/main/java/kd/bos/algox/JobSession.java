// Stand-in for the platform's JobSession: reads inputs into DataSetX and runs the registered outputs on commit.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;

public class JobSession {

    private final String id;
    private final String description;
    private final List<Output> outputs = new ArrayList<>();

    JobSession(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /** The rows of every input, read now, as one set (later inputs taken by field name). */
    public DataSetX fromInput(OrmInput... inputs) {
        DataSetX result = null;
        for (OrmInput input : inputs) {
            List<RowX> rows = new ArrayList<>();
            RowMeta rowMeta;
            try (DataSet ds = QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityNumber(),
                    input.getSelectFields(), input.getFilters(), null)) {
                rowMeta = ds.getRowMeta();
                for (Row row : ds) {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.get(i);
                    }
                    rows.add(new RowX(values));
                }
            }
            DataSetX dataSetX = new DataSetX(this, rowMeta, rows);
            result = result == null ? dataSetX : result.union(dataSetX);
        }
        return result != null ? result : new DataSetX(this, new RowMeta(new Field[0]), new ArrayList<>());
    }

    void addOutput(DataSetX dataSetX, DbOutput output) {
        outputs.add(new Output(dataSetX, output));
    }

    /**
     * Runs every registered output in registration order, each as one parameter batch of its SQL; the
     * parameters of a row are its values of the output's RowMeta fields, taken by name.
     */
    public void commit(long timeout, TimeUnit unit) {
        for (Output registered : outputs) {
            DataSetX dataSetX = registered.dataSetX();
            DbOutput output = registered.output();
            String[] names = output.getRowMeta().getFieldNames();
            int[] indexes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                indexes[i] = dataSetX.getRowMeta().getFieldIndex(names[i]);
            }
            List<Object[]> params = new ArrayList<>();
            for (RowX row : dataSetX.rows()) {
                Object[] values = new Object[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    values[i] = row.get(indexes[i]);
                }
                params.add(values);
            }
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.of(output.getDbRouteKey()), output.getSql(), params);
            }
        }
        outputs.clear();
    }

    private record Output(DataSetX dataSetX, DbOutput output) {
    }

    @Override
    public String toString() {
        return id + " " + description;
    }
}
