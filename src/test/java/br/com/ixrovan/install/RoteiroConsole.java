package br.com.ixrovan.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Console de teste: cada pergunta deve conter o trecho esperado, na ordem, e recebe a resposta
 * do roteiro.
 */
class RoteiroConsole implements ConsoleWrapper {

	private final Deque<String[]> roteiro = new ArrayDeque<>();

	RoteiroConsole responda(String trechoDaPergunta, String resposta) {
		roteiro.add(new String[] { trechoDaPergunta, resposta });
		return this;
	}

	@Override
	public String readLine(String fmt, Object... args) {
		// poll returns null once the script is exhausted, failing with the unexpected question.
		String[] passo = roteiro.poll();
		assertTrue(passo != null, "pergunta fora do roteiro: " + fmt);
		// The expected text only has to be a substring of the prompt, but the order of steps is
		// strict.
		assertTrue(fmt.contains(passo[0]), "esperada [" + passo[0] + "], feita [" + fmt + "]");
		return passo[1];
	}

	@Override
	public char[] readPassword(String fmt, Object... args) {
		// Password prompts use the same script, so each one counts as a step.
		return readLine(fmt, args).toCharArray();
	}

	boolean terminou() {
		return roteiro.isEmpty();
	}
}
