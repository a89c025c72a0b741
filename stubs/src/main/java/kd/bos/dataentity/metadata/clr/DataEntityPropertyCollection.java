/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }
}
