/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String column, String baseEntityId) {
        super(name, column);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
