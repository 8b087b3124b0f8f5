/*
 * Contract for checking one typed answer; true accepts it.
 */
package br.com.ixrovan.install.questionnaire;

public interface AnswerValidator {
	boolean isValid(String answer);
}
