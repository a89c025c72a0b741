/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String column) {
        super(name, column);
    }
}
