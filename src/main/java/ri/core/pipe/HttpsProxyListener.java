/*
 * Callbacks through which a receive thread delivers bytes and reports ending.
 */
package ri.core.pipe;

public interface HttpsProxyListener
{
	public void rcvThreadEnded();


	public void receiveBytes(byte[] buf, int cnt);
}
