// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
