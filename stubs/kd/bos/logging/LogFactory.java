// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(String name) {
        return new Log() {
        };
    }
}
