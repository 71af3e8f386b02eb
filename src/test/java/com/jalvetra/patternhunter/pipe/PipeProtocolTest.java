/*
 * Drives a real command over the pipe: the first test starts this class's main in a child JVM
 * through PipeCaller, sends a job type, parameters, exec and close, then checks the messages that
 * come back and the calls the child logged to a file. main wires a PipeCallee to a handler that
 * logs each call and answers the job type and exec with progress and an error. The second test
 * checks the configured command for two separate ConfParam4SGUI instances.
 */
package com.jalvetra.patternhunter.pipe;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.jalvetra.patternhunter.conf.ConfParam4SGUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A front end (PipeCaller) drives a command (PipeCallee) over the line protocol of PipeMessage. */
class PipeProtocolTest {

	/** The command's side: records every call in a file and answers through the pipe. */
	public static void main(String[] args) throws Exception {
		Path log = Path.of(args[0]);
		PipeCallee callee = new PipeCallee();
		callee.setHandler(new CalleeHandler() {
			void record(String line) {
				try {
					// CREATE makes the file on the first call and APPEND keeps the earlier ones,
					// one line per call, in call order.
					Files.writeString(log, line + "\n", java.nio.file.StandardOpenOption.CREATE,
							java.nio.file.StandardOpenOption.APPEND);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			// The job type is echoed as a progress value, which is why the caller expects
			// "progress 3" before anything else.
			public void setJobType(int jobType) { record("job " + jobType); callee.sendProgress(jobType); }
			public void setParameter(String key, String value) { record(key + "=" + value); }
			// The error holds a line break; the caller must receive both lines as one message.
			public void execTask() { record("exec"); callee.sendProgress(100); callee.sendError("bad line\nsecond line"); }
			public void stopTask() { record("stop"); }
			public void closeTask() { record("close"); }
		});
		callee.start();
		callee.join();
		System.exit(0);
	}

	@Test
	void messagesPassBothWaysInOrder(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("callee.log");
		// the program's path has a space in it: here a link to this JVM's java in "j dk"
		Path java = Files.createSymbolicLink(Files.createDirectories(dir.resolve("j dk")).resolve("java"),
				Path.of(System.getProperty("java.home"), "bin", "java"));
		String[] cmd = {java.toString(), "-cp", System.getProperty("java.class.path"), PipeProtocolTest.class.getName(), log.toString()};

		List<String> received = new CopyOnWriteArrayList<>();
		CountDownLatch errorSeen = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		PipeCaller caller = new PipeCaller(cmd, dir.toString());
		caller.setHandler(new CallerHandler() {
			public void onProgress(int value) { received.add("progress " + value); }
			public void onError(String errMsg) { received.add("error " + errMsg); errorSeen.countDown(); }
			public void onTaskClosed() { closed.countDown(); }
		});
		caller.start();
		assertTrue(caller.waitForReady(20000), "the command reports that its pipe is ready");

		caller.sendJobType(3);
		caller.sendParameter("-i", "q.fa");
		// An empty key leaves no log line, and a null value is logged as empty ("-o=").
		caller.sendParameter("", "ignored");
		caller.sendParameter("-o", null);
		caller.sendExec();
		assertTrue(errorSeen.await(20, TimeUnit.SECONDS));
		caller.sendClose();
		assertTrue(closed.await(20, TimeUnit.SECONDS));

		assertEquals(List.of("progress 3", "progress 100", "error bad line\nsecond line\n"), received);
		// The log may not yet hold "close" when onTaskClosed fires, so it is polled up to 100
		// times at 100 ms.
		for (int i = 0; i < 100 && !Files.readString(log).contains("close"); i++)
			Thread.sleep(100);
		List<String> calls = Files.readAllLines(log);
		// Only the first five calls are compared; anything logged after close is ignored.
		assertEquals(List.of("job 3", "-i=q.fa", "-o=", "exec", "close"), calls.subList(0, 5));
	}

	@Test
	void everySettingsInstanceReadsTheFile(@TempDir Path dir) throws Exception {
		// the configured command keeps a home folder with a space as part of one argument
		Path home = Files.createDirectories(dir.resolve("ph home"));
		Files.writeString(Files.createDirectories(home.resolve("conf")).resolve("phserver.properties"), "exec.default=ph.jar\n");
		String userDir = System.getProperty("user.dir");
		// The home folder becomes user.dir so that the jar path is built under it; finally
		// restores the old value for other tests.
		System.setProperty("user.dir", home.toString());
		try {
			String[] expected = {"java", "-jar", home + File.separator + "ph.jar"};
			assertArrayEquals(expected, new ConfParam4SGUI().getPHCommandExec());
			assertArrayEquals(expected, new ConfParam4SGUI().getPHCommandExec());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}
}
