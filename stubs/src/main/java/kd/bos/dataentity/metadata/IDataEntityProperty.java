/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
