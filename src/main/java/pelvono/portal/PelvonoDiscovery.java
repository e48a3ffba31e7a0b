/*
 * Holds the broker addresses the connector uses and acts as a DNS-SD listener for registering and
 * browsing services. A broker setting of "dns" in the connector resolves to cellAddress(). The
 * registration and browse callbacks only print results and keep no state. The static singleton
 * dnsBrowser is the listener passed to browse, while createDns registers with the instance it is
 * called on.
 */
package pelvono.portal;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

public class PelvonoDiscovery implements RegisterListener, BrowseListener {

	private static DNSSDRegistration dnsReg = null;
	private static PelvonoDiscovery dnsBrowser = new PelvonoDiscovery();
	/**
	 * Returned by cellAddress(), which the connector uses when its broker IP is the text "dns".
	 */
	private static String cellAddress = "tcp://localhost:1883";
	private static String floorAddress = "tcp://192.168.1.148:1883";

	
	public static String cellAddress() {
		return cellAddress;
	}

	public static String floorAddress() {
		return floorAddress;
	}

	private void createDns() {
		try {
			// Registers service "pelvono" of type _http._tcp on port 7501 with this object as
			// listener; on DNSSDException the trace is printed and dnsReg keeps its previous
			// value.
			dnsReg = DNSSD.register("pelvono", "_http._tcp", 7501, this);
		} catch (DNSSDException e) {
			e.printStackTrace();
		}
	}
	
	private void closeDns() {
		// Requires a successful createDns first, since dnsReg starts as null.
		dnsReg.stop();
	}
	

	/* (non-Javadoc)
	 * @see com.apple.dnssd.BaseListener#operationFailed(com.apple.dnssd.DNSSDService, int)
	 */
	@Override
	public void operationFailed(DNSSDService arg0, int arg1) {
		System.out.println("dns failure");
	}

	/* (non-Javadoc)
	 * @see com.apple.dnssd.BrowseListener#serviceFound(com.apple.dnssd.DNSSDService, int, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void serviceFound(DNSSDService browser, int flags, int ifIndex,
			String serviceName, String regType, String domain) {
	}

	/* (non-Javadoc)
	 * @see com.apple.dnssd.BrowseListener#serviceLost(com.apple.dnssd.DNSSDService, int, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void serviceLost(DNSSDService browser, int flags, int ifIndex,
			String serviceName, String regType, String domain) {
	}

	/* (non-Javadoc)
	 * @see com.apple.dnssd.RegisterListener#serviceRegistered(com.apple.dnssd.DNSSDRegistration, int, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void serviceRegistered(DNSSDRegistration registration, int flags,
			String serviceName, String regType, String domain) {
		// Called by the DNS-SD library once registration completes; the name printed is the one
		// the library reports back.
		System.out.println("Registered Name  : " + serviceName);
		System.out.println("           Type  : " + regType);
		System.out.println("           Domain: " + domain);
		
	}


	public void search() {
		try {
			DNSSDService browser = DNSSD.browse("_example._tcp", dnsBrowser);
			browser.stop();
		} catch (DNSSDException e) {
			e.printStackTrace();
		}
		
	}
	public static void main(String[] args) {


	}

}
