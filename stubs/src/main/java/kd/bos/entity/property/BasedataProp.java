// Stand-in for the platform's BasedataProp: a field that references a base-data entity by id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
