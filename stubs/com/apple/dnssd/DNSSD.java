/*
 * Stand-in for Apple's Bonjour DNS-SD Java API (com.apple.dnssd), a system service that
 * cannot be had here. Only the members PelvonoDiscovery uses; services registered and browsed
 * within this JVM (no network announcements).
 */
package com.apple.dnssd;

import java.util.ArrayList;
import java.util.List;

public class DNSSD {
	static final String DOMAIN = "local.";

	private static final List<Registration> registrations = new ArrayList<>();
	private static final List<Browser> browsers = new ArrayList<>();

	private DNSSD() {
	}

	/** Registers a service in this JVM; the listener and matching browsers are told at once. */
	public static DNSSDRegistration register(String serviceName, String regType, int port, RegisterListener listener)
			throws DNSSDException {
		if (serviceName == null || regType == null || port < 0 || port > 65535) {
			throw new DNSSDException("bad parameter");
		}
		Registration reg = new Registration(serviceName, regType);
		List<Browser> found;
		synchronized (DNSSD.class) {
			registrations.add(reg);
			found = new ArrayList<>(browsers);
		}
		listener.serviceRegistered(reg, 0, serviceName, regType, DOMAIN);
		for (Browser b : found) {
			if (b.regType.equals(regType)) {
				b.listener.serviceFound(b, 0, 0, serviceName, regType, DOMAIN);
			}
		}
		return reg;
	}

	/** Browses for a service type; services already registered are reported at once. */
	public static DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
		if (regType == null) {
			throw new DNSSDException("bad parameter");
		}
		Browser b = new Browser(regType, listener);
		List<Registration> known;
		synchronized (DNSSD.class) {
			browsers.add(b);
			known = new ArrayList<>(registrations);
		}
		for (Registration r : known) {
			if (r.regType.equals(regType)) {
				listener.serviceFound(b, 0, 0, r.serviceName, regType, DOMAIN);
			}
		}
		return b;
	}

	private static class Registration implements DNSSDRegistration {
		final String serviceName;
		final String regType;

		Registration(String serviceName, String regType) {
			this.serviceName = serviceName;
			this.regType = regType;
		}

		public void stop() {
			List<Browser> found;
			synchronized (DNSSD.class) {
				if (!registrations.remove(this)) {
					return;
				}
				found = new ArrayList<>(browsers);
			}
			for (Browser b : found) {
				if (b.regType.equals(regType)) {
					b.listener.serviceLost(b, 0, 0, serviceName, regType, DOMAIN);
				}
			}
		}
	}

	private static class Browser implements DNSSDService {
		final String regType;
		final BrowseListener listener;

		Browser(String regType, BrowseListener listener) {
			this.regType = regType;
			this.listener = listener;
		}

		public void stop() {
			synchronized (DNSSD.class) {
				browsers.remove(this);
			}
		}
	}
}
