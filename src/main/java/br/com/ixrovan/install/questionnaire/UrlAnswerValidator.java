/*
 * Accepts any text that java.net.URL parses, which requires a known protocol but never contacts
 * the host.
 */
package br.com.ixrovan.install.questionnaire;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlAnswerValidator implements AnswerValidator {

	@Override
	public boolean isValid(String answer) {
		try {
			new URL(answer);
			return true;
		} catch (MalformedURLException mfue) {
			return false;
		}
	}
}
