/*
 * Plain stand-in for Apple's Bonjour DNS-SD Java API (com.apple.dnssd), a system service that
 * cannot be had here: only the members PelvonoDiscovery names, so that it compiles and runs.
 * No program here runs discovery (PelvonoDiscovery's createDns() and search() have no caller);
 * these classes announce and find nothing.
 */
package com.apple.dnssd;

public class DNSSD {
	/** Announces nothing; the registration's stop() does nothing. */
	public static DNSSDRegistration register(String serviceName, String regType, int port, RegisterListener listener)
			throws DNSSDException {
		return () -> {
		};
	}

	/** Finds nothing; the browser's stop() does nothing. */
	public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
		return () -> {
		};
	}
}
