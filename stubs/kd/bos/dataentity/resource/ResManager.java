// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.dataentity.resource;

/** Localized resources; this stand-in holds no translations and returns the text it is given. */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
