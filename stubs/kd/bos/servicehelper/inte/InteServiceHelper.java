// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {
    
    /** Setting kd.bos.langs: number:name pairs, comma separated. */
    public static List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String lang : System.getProperty("kd.bos.langs", "zh_CN:简体中文,en_US:English").split(",")) {
            String[] parts = lang.split(":", 2);
            langs.add(new EnabledLang(parts[0], parts[1]));
        }
        return langs;
    }
}
