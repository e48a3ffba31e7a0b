/*
 * Stand-in for Apple's Bonjour DNS-SD Java API (com.apple.dnssd), a system service that
 * cannot be had here. Only the members PelvonoDiscovery uses; services registered and browsed
 * within this JVM (no network announcements).
 */
package com.apple.dnssd;

public interface RegisterListener extends BaseListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);
}
