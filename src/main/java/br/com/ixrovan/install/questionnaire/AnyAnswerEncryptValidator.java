package br.com.ixrovan.install.questionnaire;

/**
 * Validador da resposta de uma pergunta onde qualquer resposta, que pode ser criptografada, eh valida.
 * 
 */
public class AnyAnswerEncryptValidator implements AnswerValidator {

	/**
	 * Accepts every answer, including an empty one. The body is identical to AnyAnswerValidator.
	 */
	@Override
	public boolean isValid(String answer) {
		return true;
	}

}
