// Stand-in for the transform runtime's log: errors go to standard error, the rest to standard output.
package com.tplus.transform.util.log;

public class Log {
	private final String name;

	public Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		System.err.println(name + " ERROR " + message);
	}

	public void info(String message) {
		System.out.println(name + " INFO " + message);
	}
}
