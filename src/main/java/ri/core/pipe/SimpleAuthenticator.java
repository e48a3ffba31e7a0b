/*
 * Gives one fixed user name and password to every authentication request routed to it; a null
 * password becomes an empty char array.
 */
package ri.core.pipe;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SimpleAuthenticator extends Authenticator {

	private PasswordAuthentication _pwa;

	public SimpleAuthenticator(String uname, String pword){

		_pwa = new PasswordAuthentication(uname, pword == null ? new char[0] : pword.toCharArray ());
	}

	protected PasswordAuthentication getPasswordAuthentication(){

		return _pwa;
	}
}
