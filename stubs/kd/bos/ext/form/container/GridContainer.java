// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.ext.form.container;

/** The card grid of a page; keeps the layout it was last reset to. */
public class GridContainer {
    private String layout;

    public void reset(String layout) {
        this.layout = layout;
    }

    public String getLayout() {
        return layout;
    }
}
