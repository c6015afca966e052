// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

import java.util.Map;

/** How a form opens: show type, target control and custom parameters (none until set). */
public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }
}
