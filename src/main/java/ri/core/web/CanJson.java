/*
 * Contract for objects that supply their own JSON representation.
 */
package ri.core.web;

public interface CanJson {
    Object toJson();
}
