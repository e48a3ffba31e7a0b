/*
 * Holds process-wide proxy settings in static fields and sets them from a map or from a CSV string
 * parsed by CffReader. The TYPE entry picks an HTTP proxy, a SOCKS proxy or no proxy. SOCKS
 * settings go into JVM system properties and a default Authenticator. HTTP settings are only
 * stored here, with useThis set, for RiSocketIo to read. Each call first clears the SOCKS
 * properties, so values from an earlier call do not linger.
 */
package ri.core.pipe;

import java.net.Authenticator;
import java.util.Map;
import java.util.Properties;

import ri.core.cff.CffReader;

public class RiProxyInfo {
	public static final int PROXYTYPE_NONE = 0;
	public static final int PROXYTYPE_HTTP = 1;
	public static final int PROXYTYPE_SOCKS = 2;

	public static int type = PROXYTYPE_NONE;
	public static String proxyHost;
	public static String proxyPort; // NOTE: proxyPort is a STRING (so it can have value like "aaa"); use getProxyPortAsInt() to translate to int;
	public static String uname;
	public static String pw;
	public static boolean useThis = false;

	private RiProxyInfo() {
	}

	/**
	 * Any value that does not parse, including null, yields 0; "8080" gives 8080 and "aaa" gives
	 * 0.
	 */
	public static int getProxyPortAsInt() {
		try {
			int n = Integer.parseInt(proxyPort);
			return n;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static Authenticator setProxyInfoFrom(String csvProxyInfo) {
		return setProxyInfoFrom(CffReader.toMap(csvProxyInfo, true));
	}

	/**
	 * TYPE is matched case-insensitively, so "HTTP" or "Socks" both work; a null map, a missing
	 * TYPE or any other text selects no proxy.
	 */
	public static Authenticator setProxyInfoFrom(Map<String, Object> proxyInfo) {
		Object ob = proxyInfo == null ? null : proxyInfo.get("TYPE");
		String s = ob == null ? "" : ob.toString();
		int proxyType = PROXYTYPE_NONE;
		if (s.equalsIgnoreCase("http"))
			proxyType = PROXYTYPE_HTTP;
		else if (s.equalsIgnoreCase("socks"))
			proxyType = PROXYTYPE_SOCKS;
		// clear old stuff out
		Properties props = System.getProperties();
		props.remove("socksProxyHost");
		props.remove("socksProxyPort");
		props.remove("java.net.socks.username");
		props.remove("java.net.socks.password");
		// type and useThis are reset before dispatch; of the three branches, only the HTTP one
		// sets useThis back to true.
		type = proxyType;
		useThis = false;
		switch (proxyType) {
		case PROXYTYPE_HTTP:
			return initForHttpProxy(proxyInfo);
		case PROXYTYPE_SOCKS:
			return initForSocksProxy(proxyInfo);
		default: // no proxy type
			return initForNoProxy();
		}
	}

	private static Authenticator initForHttpProxy(Map<String, Object> proxyInfo) {
		if (proxyInfo == null)
			return null;
		Object ob = proxyInfo.get("PROXYHOST");
		String proxHost = ob == null ? null : ob.toString();
		ob = proxyInfo.get("PROXYPORT");
		String proxPort = ob == null ? null : ob.toString();
		ob = proxyInfo.get("USERNAME");
		String theName = ob == null ? null : ob.toString();
		ob = proxyInfo.get("PASSWORD");
		String pwd = ob == null ? null : ob.toString();
		// Only the static fields change here; no system property or default Authenticator is
		// touched, because RiSocketIo reads these fields to connect through the proxy itself.
		useThis = true;
		proxyHost = proxHost;
		proxyPort = proxPort;
		uname = theName;
		pw = pwd;
		return null;
	}

	private static Authenticator initForSocksProxy(Map<String, Object> proxyInfo) {
		if (proxyInfo == null)
			return null;
		Properties props = System.getProperties();
		Authenticator authenticator = null;
		Object ob = proxyInfo.get("PROXYHOST");
		String proxHost = ob == null ? null : ob.toString();
		if (proxHost != null)
			props.put("socksProxyHost", proxHost);

		ob = proxyInfo.get("PROXYPORT");
		String proxPort = ob == null ? null : ob.toString();
		if (proxPort != null)
			props.put("socksProxyPort", proxPort);

		ob = proxyInfo.get("USERNAME");
		String theName = ob == null ? null : ob.toString();
		if (theName != null)
			props.put("java.net.socks.username", theName);

		ob = proxyInfo.get("PASSWORD");
		String pwd = ob == null ? null : ob.toString();
		if (pwd != null)
			props.put("java.net.socks.password", pwd);

		System.setProperties(props);
		// A default Authenticator is installed only when a user name is given; otherwise the
		// default is cleared to null, and a missing password becomes an empty one inside
		// SimpleAuthenticator.
		authenticator = theName == null ? null : new SimpleAuthenticator(theName, pwd);
		Authenticator.setDefault(authenticator);

		useThis = false;
		proxyHost = proxHost;
		proxyPort = proxPort;
		uname = theName;
		pw = pwd;
		return authenticator;
	}

	private static Authenticator initForNoProxy() {
		Authenticator authenticator = null;
		Properties props = System.getProperties();
		props.remove("socksProxyHost");
		props.remove("socksProxyPort");
		props.remove("java.net.socks.username");
		props.remove("java.net.socks.password");
		// Clears the JVM-wide default Authenticator, so credentials from an earlier SOCKS setup no
		// longer answer requests.
		Authenticator.setDefault(authenticator);
		useThis = false;
		return authenticator;
	}

}
