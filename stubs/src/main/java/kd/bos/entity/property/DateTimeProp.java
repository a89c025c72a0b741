/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name, String column) {
        super(name, column);
    }
}
