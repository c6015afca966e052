// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A plain view: records the forms shown and each key's visibility, and holds its controls. */
public class FormView implements IFormView {
    private final String formId;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Object> controls = new HashMap<>();

    public FormView(String formId) {
        this.formId = formId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The key's visibility as last set, or null. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }
}
