package br.com.ixrovan.install.questionnaire;

/**
 * Validador da resposta de uma pergunta onde qualquer resposta eh valida.
 * 
 */
public class AnyAnswerValidator implements AnswerValidator {

	/**
	 * Accepts every answer, including an empty string.
	 */
	@Override
	public boolean isValid(String answer) {
		return true;
	}

}
