// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.portal.constant;

/** Who a home-page scheme belongs to. */
public enum SchemeType {
    SysDefScheme("0"),
    GroupScheme("1"),
    UserScheme("2");

    private final String value;

    SchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
