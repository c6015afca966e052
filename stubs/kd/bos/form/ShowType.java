// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.form;

public enum ShowType {
    Modal,
    InContainer
}
