package com.elnoto.libraries.utils;

import com.elnoto.libraries.threading.ThreadingHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Runs outside programs and returns what they print on standard output. Standard error is logged.
 * A program that cannot be started gives empty output, never an exception.
 */
public class Executor {
	private static Logger log = Logger.getLogger(Executor.class);

	/** Runs a command line through the shell (cmd /c on Windows, so built-ins like dir and vol work). */
	public static String Exec(String command) {
		return Exec(shell(command));
	}

	/** Runs the program with these arguments, without a shell. */
	public static String Exec(String[] command) {
		try {
			// A timeout of 0 means waiting without limit, so run cannot throw the cancellation
			// here.
			return run(command, 0);
		} catch (ThreadingHelpers.ThreadCancellationException e) {
			return "";
		}
	}

	/** The output split into lines, empty lines included; an empty array when nothing was printed. */
	public static String[] execAndGetLines(String[] command) {
		String output = Exec(command);
		if (output.isEmpty()) {
			return new String[0];
		}
		// Splits on LF or CRLF. String.split drops trailing empty lines; inner ones are kept.
		return output.split("\r?\n");
	}

	/** Runs a command line through the shell and gives up (killing it) after timeoutMillis. */
	public static String ThreadedTimeoutExec(String command, int timeoutMillis)
			throws ThreadingHelpers.ThreadCancellationException {
		return run(shell(command), timeoutMillis);
	}

	private static String[] shell(String command) {
		return SystemUtils.IS_OS_WINDOWS ? new String[] { "cmd", "/c", command } : new String[] { "sh", "-c", command };
	}

	private static String run(String[] command, int timeoutMillis) throws ThreadingHelpers.ThreadCancellationException {
		Process process;
		try {
			process = new ProcessBuilder(command).start();
		} catch (IOException e) {
			log.warn("Could not run " + Arrays.toString(command) + ": " + e.getMessage());
			return "";
		}
		try {
			// Closing stdin lets a program that reads input see end of file instead of waiting for
			// it.
			process.getOutputStream().close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// Both streams are read on their own threads while the process runs; a program that
			// fills an unread pipe buffer would block and never exit.
			Thread outReader = drain(process.getInputStream(), out);
			Thread errReader = drain(process.getErrorStream(), err);
			if (timeoutMillis > 0) {
				if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
					// The process is killed before the exception is thrown; the daemon readers are
					// not joined on this path.
					process.destroyForcibly();
					throw new ThreadingHelpers.ThreadCancellationException(
							Arrays.toString(command) + " timed out after " + timeoutMillis + " ms");
				}
			} else {
				process.waitFor();
			}
			// Waits for the readers so the output is complete before it is decoded.
			outReader.join();
			errReader.join();
			if (err.size() > 0) {
				log.debug(Arrays.toString(command) + " wrote to stderr: " + err.toString(Charset.defaultCharset().name()));
			}
			return out.toString(Charset.defaultCharset().name());
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// Restores the interrupt flag for the caller; the program is killed and its output
			// discarded.
			Thread.currentThread().interrupt();
			return "";
		} catch (IOException e) {
			log.warn("Could not read the output of " + Arrays.toString(command), e);
			return "";
		}
	}

	private static Thread drain(InputStream in, ByteArrayOutputStream to) {
		Thread t = new Thread(() -> {
			try {
				IOUtils.copy(in, to);
			} catch (IOException e) {
				// the process ended or was killed
			}
		}, "exec-reader");
		// Daemon, so a reader still blocked on a pipe does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
