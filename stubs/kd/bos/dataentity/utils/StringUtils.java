// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class StringUtils {
    
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
    
    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
    
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
    
    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
    
    /** Splits at any of the separator chars, leaving out empty parts. */
    public static String[] split(String value, String separatorChars) {
        List<String> parts = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(value, separatorChars);
        while (tokenizer.hasMoreTokens()) {
            parts.add(tokenizer.nextToken());
        }
        return parts.toArray(new String[0]);
    }
}
