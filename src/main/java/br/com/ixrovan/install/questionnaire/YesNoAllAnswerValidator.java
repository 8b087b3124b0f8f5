package br.com.ixrovan.install.questionnaire;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YesNoAllAnswerValidator extends YesNoAnswerValidator {
	private static Pattern pattern = Pattern.compile("todos", Pattern.CASE_INSENSITIVE);

	@Override
	public boolean isValid(String answer) {
		Matcher matcher = pattern.matcher(answer);

		return matcher.matches() || super.isValid(answer);
	}
}
