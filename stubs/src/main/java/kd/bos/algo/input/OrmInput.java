// Stand-in for the platform's OrmInput: a query of an entity that feeds a JobSession.
package kd.bos.algo.input;

import kd.bos.orm.query.QFilter;

public class OrmInput {

    private final String algoKey;
    private final String entityNumber;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
