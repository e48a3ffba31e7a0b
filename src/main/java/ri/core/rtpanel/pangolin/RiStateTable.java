package ri.core.rtpanel.pangolin;

/**
 * The current states of a tester, as handed to PangoTester.currentState().
 */
public class RiStateTable
{
}
