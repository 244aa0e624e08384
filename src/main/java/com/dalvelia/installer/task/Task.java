/*
 * Base for installer steps: each has a fixed name, reports whether it is enabled and can be run;
 * log writes to standard output prefixed with that name.
 */
package com.dalvelia.installer.task;

public abstract class Task {

	private String _name;

	public Task(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public abstract boolean isEnabled();

	public abstract void run() throws Exception;

	protected void log(Object o) {
		System.out.println(getName() + ": " + o);
	}

	protected void logDocuUrl(String step, String url) {
		System.out.println();
		log("SEE " + step + " of " + url);
		System.out.println();
	}

}
