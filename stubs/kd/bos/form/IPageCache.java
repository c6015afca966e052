// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

/** The string cache of one page. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
