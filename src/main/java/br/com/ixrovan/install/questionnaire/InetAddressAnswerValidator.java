/*
 * Accepts any host name or IP literal that InetAddress.getByName resolves; looking up a name may
 * query DNS.
 */
package br.com.ixrovan.install.questionnaire;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressAnswerValidator implements AnswerValidator {

	@Override
	public boolean isValid(String answer) {
		try {
			InetAddress.getByName(answer);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

}
