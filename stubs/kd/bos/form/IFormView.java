// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

/** A page shown to the user. */
public interface IFormView {

    String getFormId();

    void showForm(FormShowParameter parameter);

    <T> T getControl(String key);

    void setVisible(Boolean visible, String... keys);
}
