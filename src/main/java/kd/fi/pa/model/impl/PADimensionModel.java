package kd.fi.pa.model.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Facts about a dimension's base-data entity.
 */
public class PADimensionModel {

    private PADimensionModel() {
    }

    /**
     * @return true when the id field of the base entity is a String; false for null or unknown
     *         entities
     */
    public static boolean isStringPrimaryKeyType(String baseEntityId) {
        if (baseEntityId == null || baseEntityId.trim().isEmpty()) {
            return false;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        IDataEntityProperty idProperty = entityType == null ? null : entityType.findProperty("id");
        return idProperty instanceof FieldProp && ((FieldProp) idProperty).getPropertyType() == String.class;
    }
}
