/*
 * Accepts only ASCII digits; an empty answer also passes, because * allows zero digits.
 */
package br.com.ixrovan.install.questionnaire;

public class NumericAnswerValidator implements AnswerValidator {

	@Override
	public boolean isValid(String answer) {
		return answer.matches("^[0-9]*$");
	}
}
