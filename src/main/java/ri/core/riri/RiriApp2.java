/*
 * Callback that delivers a message subject with its string parameters.
 */
package ri.core.riri;

public interface RiriApp2
  {
  void ririMessage(String subject, String[] parms);
  }
