/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of an entity: its name, its column and its kind (the simple class name). */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String column;

    public FieldProp(String name, String column) {
        this.name = name;
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public String getKind() {
        return getClass().getSimpleName();
    }
}
