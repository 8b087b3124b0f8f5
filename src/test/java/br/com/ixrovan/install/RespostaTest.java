/*
 * Checks Resposta against a scripted ConsoleWrapper. An invalid answer is asked again, an empty
 * answer takes the default, and a password comes back encrypted. An empty reply to a yes/no
 * question follows the capital letter in its prompt. A second test feeds two answers through one
 * System.in stream with IDEConsole.
 */
package br.com.ixrovan.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.install.questionnaire.AnyAnswerEncryptValidator;
import br.com.ixrovan.install.questionnaire.AnyAnswerValidator;
import br.com.ixrovan.install.questionnaire.NumericAnswerValidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * Perguntas pelo ConsoleWrapper: padrão na resposta vazia, pergunta repetida até a resposta ser
 * válida, senha gravada criptografada e as duas formas de sim/não.
 */
class RespostaTest {

	@Test
	void respostasPeloConsole() throws Exception {
		// "abc" fails the numeric validator, so Porta is asked again, and the empty answer then
		// yields the default 5432.
		RoteiroConsole console = new RoteiroConsole()
				.responda("Porta", "abc").responda("Porta", "").responda("Senha", "segredo")
				.responda("Repetir", "").responda("continuar", "");
		Resposta.console = console;

		assertEquals("5432", Resposta.get("Porta: ", false, "5432", new NumericAnswerValidator()));
		String senha = Resposta.get("Senha: ", true, null, new AnyAnswerEncryptValidator());
		assertEquals("segredo", EncryptDecryptUtil.decrypt(senha));
		// An empty answer to [S/n] gives true, and to [s/N] gives false.
		assertTrue(Resposta.simOuNao("Repetir? [S/n]"));
		assertFalse(Resposta.simOuNaoObrigatorio("continuar? [s/N]"));
		assertTrue(console.terminou());
	}

	@Test
	void ideConsoleLeRespostasQueChegamJuntas() throws Exception {
		InputStream entrada = System.in;
		// Both answers arrive in one stream, so reading the first must leave /opt/ixrovan for the
		// second question.
		System.setIn(new ByteArrayInputStream("s\n/opt/ixrovan\n".getBytes()));
		try {
			Resposta.console = new IDEConsole();
			assertTrue(Resposta.simOuNao("Continuar? [S/n]"));
			assertEquals("/opt/ixrovan", Resposta.get("Pasta: ", false, null, new AnyAnswerValidator()));
		} finally {
			System.setIn(entrada);
		}
	}
}
