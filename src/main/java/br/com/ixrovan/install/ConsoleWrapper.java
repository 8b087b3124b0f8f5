/*
 * Lets prompts read a line or a password from swappable consoles.
 */
package br.com.ixrovan.install;

public interface ConsoleWrapper {

	String readLine(String fmt, Object... args);

	char[] readPassword(String fmt, Object... args);

}
