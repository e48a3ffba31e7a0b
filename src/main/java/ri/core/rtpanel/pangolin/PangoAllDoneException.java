/*
 * Defines a checked exception with no message, cause or extra fields.
 */
package ri.core.rtpanel.pangolin;

public class PangoAllDoneException extends Exception {  
  /**
   * Callers must catch or declare it, since it extends Exception directly.
   */
  public PangoAllDoneException() {
    super();
  }
}
