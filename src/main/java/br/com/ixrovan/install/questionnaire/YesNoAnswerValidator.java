/*
 * Accepts an empty answer, or sim, s, nao, não or n, as the whole answer and in any case.
 */
package br.com.ixrovan.install.questionnaire;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YesNoAnswerValidator implements AnswerValidator {
	/**
	 * ã and Ã are both listed because CASE_INSENSITIVE on its own folds only ASCII letters.
	 */
	private static Pattern pattern = Pattern.compile("^$|sim|s|n[a\u00e3\u00c3]o|n", Pattern.CASE_INSENSITIVE);

	@Override
	public boolean isValid(String answer) {
		Matcher matcher = pattern.matcher(answer);
		return matcher.matches();
	}
}
