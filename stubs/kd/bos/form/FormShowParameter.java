// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    
    private final OpenStyle openStyle = new OpenStyle();
    
    private final Map<String, Object> customParams = new HashMap<>();
    
    private String formId;
    
    private String caption;
    
    private String serviceAppId;
    
    private CloseCallBack closeCallBack;
    
    public OpenStyle getOpenStyle() {
        return openStyle;
    }
    
    public String getFormId() {
        return formId;
    }
    
    public void setFormId(String formId) {
        this.formId = formId;
    }
    
    public void setCaption(String caption) {
        this.caption = caption;
    }
    
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }
    
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
    
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
    
    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
    
    public String getServiceAppId() {
        return serviceAppId;
    }
    
    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }
    
    public static class OpenStyle {
        
        private ShowType showType;
        
        public ShowType getShowType() {
            return showType;
        }
        
        public void setShowType(ShowType showType) {
            this.showType = showType;
        }
    }
}
