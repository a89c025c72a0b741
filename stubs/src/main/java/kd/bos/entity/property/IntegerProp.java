/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String column) {
        super(name, column);
    }
}
