/*
 * Callback interface that is notified when a RiDigitalPattern is cleared or changed, or when its
 * repeat or command value changes.
 */
package ri.core.digital.pattern;

public interface RdpListener {
	public void rdpCleared(RiDigitalPattern rdp);
	public void rdpChanged(RiDigitalPattern rdp);
	public void rdpRepeatValueChanged(RiDigitalPattern rdp, int repeatsCnt, int context);
	public void rdpCommandValueChanged(RiDigitalPattern rdp, int ndx, String val);
}
