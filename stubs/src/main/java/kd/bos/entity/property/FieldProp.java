// Stand-in for the platform's FieldProp: a field of an entity type, with its Java type.
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> propertyType;

    public FieldProp(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Long, Integer, BigDecimal, String or Date. */
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
