// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

public class DateRangeField extends Field<DateRangeField> {
    
    public DateRangeField(JSONObject meta) {
        super(meta);
    }
    
    public String getStartDateFieldKey() {
        return meta.getString("start");
    }
    
    public String getEndDateFieldKey() {
        return meta.getString("end");
    }
}
