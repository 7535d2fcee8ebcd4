// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    
    public String getNameProperty() {
        return meta.getString("nameProperty");
    }
    
    public String getNumberProperty() {
        return meta.getString("numberProperty");
    }
    
    public int getMasteridType() {
        return meta.getIntValue("masteridType");
    }
    
    public String getMasteridPropName() {
        return meta.getString("masteridPropName");
    }
}
