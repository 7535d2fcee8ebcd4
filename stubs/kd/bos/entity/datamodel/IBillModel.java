// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    
    boolean isFromImport();
}
