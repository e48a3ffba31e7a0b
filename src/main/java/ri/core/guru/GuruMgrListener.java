/*
 * Callbacks a GuruMgr uses to announce that it closed or reconnected.
 */
package ri.core.guru;

public interface GuruMgrListener {
  public void guruMgrClosed(GuruMgr src);
  public void guruMgrReconnected(GuruMgr src);
}
