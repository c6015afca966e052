// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.context;

/** The current request: who is calling. The host sets the user. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long userId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
