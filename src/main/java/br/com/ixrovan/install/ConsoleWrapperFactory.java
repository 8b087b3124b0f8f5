/*
 * Picks IDEConsole when system property console equals "ide", otherwise SystemConsole.
 */
package br.com.ixrovan.install;

public class ConsoleWrapperFactory {
	
	public static ConsoleWrapper console() {
		if (System.getProperty("console", "").equals("ide")) {
			return new IDEConsole();
		} else {
			return new SystemConsole();
		}
	}

}
