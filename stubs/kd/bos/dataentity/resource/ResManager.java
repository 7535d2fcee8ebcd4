// Stand-in for the kd.bos platform, written from the calls of ImportTemplatePlugin: not the platform.
package kd.bos.dataentity.resource;

public class ResManager {
    
    /**
     * Gives back the text as passed, ignoring resourceId and project, unlike the platform, which
     * looks up the text for the current language by its resource id.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
