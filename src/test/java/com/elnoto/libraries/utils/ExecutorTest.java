/*
 * Checks that Executor returns a command's output lines, gives an empty result for a program that
 * cannot start or prints nothing, and throws ThreadCancellationException when a command outlives
 * its time limit.
 */
package com.elnoto.libraries.utils;

import com.elnoto.libraries.threading.ThreadingHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExecutorTest {

	@Test
	public void outputLinesAndAMissingProgramGivesNothing() {
		// The Java string holds a literal backslash-n that printf turns into newlines; the
		// trailing newline adds no empty third entry.
		assertArrayEquals(new String[] { "a", "b" }, Executor.execAndGetLines(new String[] { "printf", "a\\nb\\n" }));
		assertArrayEquals(new String[0], Executor.execAndGetLines(new String[] { "target/no-such-tool.exe" }));
		assertEquals("", Executor.Exec("exit 3"));
	}

	@Test(expected = ThreadingHelpers.ThreadCancellationException.class)
	public void aSlowCommandIsCutOff() throws Exception {
		Executor.ThreadedTimeoutExec("sleep 5", 300);
	}
}
