package br.com.ixrovan.install;

/**
 * Reads the answers from the system console, hiding typed passwords.
 */
public class SystemConsole implements ConsoleWrapper {

	@Override
	public String readLine(String fmt, Object... args) {
		// System.console() is null when there is no interactive terminal, such as under an IDE or
		// with redirected input.
		return System.console().readLine(fmt, args);
	}

	@Override
	public char[] readPassword(String fmt, Object... args) {
		return System.console().readPassword(fmt, args);
	}

}
