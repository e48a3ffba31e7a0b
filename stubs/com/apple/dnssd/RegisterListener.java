/*
 * Plain stand-in for Apple's Bonjour DNS-SD Java API (com.apple.dnssd), a system service that
 * cannot be had here: only the members PelvonoDiscovery names, so that it compiles and runs.
 * No program here runs discovery (PelvonoDiscovery's createDns() and search() have no caller);
 * these classes announce and find nothing.
 */
package com.apple.dnssd;

public interface RegisterListener extends BaseListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
