// Stand-in for the platform's FilterCondition: filter rows as read from JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** JSON: {"filterRow":[{"fieldName":"number","compareType":"in","value":["6001"]}]}. */
public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition: field, compare type and value (a list for in / not_in). */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
