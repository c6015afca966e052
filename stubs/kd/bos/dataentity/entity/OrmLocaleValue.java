// Stand-in for the host platform (kd.bos), written from this project's own calls; not the host's code.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/** A localized text: locale to text. */
public class OrmLocaleValue extends LinkedHashMap<String, String> {
}
