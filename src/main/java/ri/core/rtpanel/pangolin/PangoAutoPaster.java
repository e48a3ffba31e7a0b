package ri.core.rtpanel.pangolin;

/** Helper class that remembers which panel is last clicked on.  Must first call
setSelfAsAutopasteTarget() during a MouseClicked event.
**/
public class PangoAutoPaster {
  
  /**
   * Created eagerly once; the private constructor stops other instances.
   */
  private static PangoAutoPaster _instance = new PangoAutoPaster();
  private PanelTestplanBase_ _target;

  
  private PangoAutoPaster() {
  }

  /** get singleton */
  public static PangoAutoPaster instance() { return _instance; }
  
  /** set panel to which results will be autopasted */
  public void setTarget(PanelTestplanBase_ pnl) {
    // Holds a single panel, replaced on each click; null until the first one.
    _target = pnl;
  }
  
  /** get last panel clicked on */
  public PanelTestplanBase_ getTarget() {
    return _target;
  }

  
  
}
