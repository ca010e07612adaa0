// Stand-in for the platform's EntityMetadataCache: entity types built from the seed's table declarations.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The type of a table entity with one property per field ("long:entity" gives a BasedataProp); documents have none. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        Store.Table table = Store.table(entityNumber);
        if (table != null) {
            for (Map.Entry<String, String> field : table.fields.entrySet()) {
                String[] spec = field.getValue().split(":");
                Class<?> type = javaType(spec[0]);
                properties.add(spec.length > 1 ? new BasedataProp(field.getKey(), type)
                        : new FieldProp(field.getKey(), type));
            }
        }
        return new MainEntityType(entityNumber, properties);
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "long": return Long.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            default: return String.class;
        }
    }
}
