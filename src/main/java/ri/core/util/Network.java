/*
 * Resolves a host name to an address, mapping null, blank, "localhost" or "local" to the local
 * host and "broadcast" to the limited broadcast address.
 */
package ri.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Network {

	public	static	InetAddress	getInetAddressFor(String url) throws UnknownHostException {
		if (url != null) url = url.trim();
		if ((url == null) || (url.length() == 0) || (url.equalsIgnoreCase("localhost")) || (url.equalsIgnoreCase("local"))) {
			return InetAddress.getLocalHost();
		} else {
			if (url.equalsIgnoreCase("broadcast")) return InetAddress.getByName("255.255.255.255");
			else return InetAddress.getByName(url);
		}
	}

}
