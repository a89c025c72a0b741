/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String column) {
        super(name, column);
    }
}
