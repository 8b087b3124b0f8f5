package br.com.ixrovan.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IDEConsole implements ConsoleWrapper {

	// One reader for every question, so lines already buffered are kept for the next ones.
	private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	@Override
	public String readLine(String fmt, Object... args) {
		// The format arguments are ignored here; fmt is printed as is, followed by a newline.
		System.out.println(fmt);
		try {
			return reader.readLine();
		} catch (IOException e) {
			// A read error becomes an empty answer; end of input returns null.
			return "";
		}
	}

	@Override
	public char[] readPassword(String fmt, Object... args) {
		// The password is echoed, since plain standard input cannot hide it.
		return readLine(fmt, args).toCharArray();
	}

}
