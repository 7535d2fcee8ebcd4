// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    
    String getName();
    
    IDataEntityType getParent();
    
    IDataEntityProperty getPrimaryKey();
}
