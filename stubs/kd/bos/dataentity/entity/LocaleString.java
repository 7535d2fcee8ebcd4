// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.entity;

public class LocaleString {
    
    private String localeValue;
    
    public LocaleString() {
    }
    
    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }
    
    public String getLocaleValue() {
        return localeValue;
    }
    
    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }
    
    @Override
    public String toString() {
        return localeValue;
    }
}
