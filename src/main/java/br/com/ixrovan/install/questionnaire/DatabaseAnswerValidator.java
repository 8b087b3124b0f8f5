package br.com.ixrovan.install.questionnaire;

/**
 * Validador da resposta da pergunta sobre o tipo de banco de dados. 
 * 
 */
public class DatabaseAnswerValidator implements AnswerValidator {

	@Override
	public boolean isValid(String answer) {
		// Only a single digit 1, 2 or 3 passes. Empty input or "12" is rejected.
		return answer.matches("^[123]$");
	}
}
