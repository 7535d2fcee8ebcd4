// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.entity.property;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    
    public List<ValueMapItem> getComboItems() {
        return meta.getJSONObject("items").entrySet().stream()
            .map(item -> new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))))
            .collect(Collectors.toList());
    }
}
