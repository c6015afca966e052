// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.logging;

/** A named logger; the project only declares one. */
public interface Log {
}
