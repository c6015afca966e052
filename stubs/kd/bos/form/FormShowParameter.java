// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

/** What to open: a form id and its open style. */
public class FormShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private boolean sendToClient;
    private String closeCallBack;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setCloseCallBack(String closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
