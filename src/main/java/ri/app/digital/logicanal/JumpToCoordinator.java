package ri.app.digital.logicanal;

/**
 * Shared by the pattern views of one window so that they can be made to jump
 * to the same vector together.  The views here show whole patterns, so there
 * is nothing yet to coordinate.
 */
public class JumpToCoordinator {

    public JumpToCoordinator() {
    }
}
