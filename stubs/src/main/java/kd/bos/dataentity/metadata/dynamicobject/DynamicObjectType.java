/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/** An entity, an entry of one, or the flat row of a query. Main tables key on fid, entries on fentryid. */
public class DynamicObjectType {
    private final String name;
    private final String tableName;
    private final boolean entry;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String tableName, boolean entry) {
        this.name = name;
        this.tableName = tableName;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isEntry() {
        return entry;
    }

    public String getPkColumn() {
        return entry ? "fentryid" : "fid";
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return (FieldProp) properties.get(name);
    }

    /** The basedata property behind a companion name such as org_id, or null. */
    public BasedataProp getCompanionOf(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty prop = properties.get(name.substring(0, name.length() - 3));
            if (prop instanceof BasedataProp) {
                return (BasedataProp) prop;
            }
        }
        return null;
    }
}
