package com.elnoto.libraries.threading;

/**
 * A Runnable that carries a description, so ThreadingHelpers can report it. The time limit is
 * applied by whoever waits for it.
 */
public abstract class ExtraInfoRunnable implements Runnable {
	private final String description;

	public ExtraInfoRunnable(String description, int timeoutMillis) {
		this.description = description;
	}

	/**
	 * The work itself; run() only delegates to it, so subclasses implement this rather than run.
	 */
	public abstract void job();

	@Override
	public void run() {
		job();
	}

	public String getDescription() {
		return description;
	}
}
