/*
 * Tests RuntimeProfiler directly on the calling thread. Because its state is static, clean runs
 * before each test to stop recording, empty the list and clear the settings, which leaves exclude
 * mode with nothing excluded. recordNestedMarks drives three nested marks, and the tests check
 * mothers, children, own times, left-out marks, snapshots and the timeout.
 */
package com.elbedor.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elbedor.lib.log.RuntimeProfiler.InvocationInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that recording rests on.
 */
public class RuntimeProfilerTest {

	@Before
	public void clean() {
		RuntimeProfiler.endRecording();
		RuntimeProfiler.reset();
		RuntimeProfiler.setSettings(new Properties());
	}

	/**
	 * Records A (2 ms of its own) around B (2 ms of its own) around C (4 ms).
	 */
	private List recordNestedMarks() throws Exception {
		RuntimeProfiler.startRecording(null);
		RuntimeProfiler.beginMark("A", null);
		Thread.sleep(2);
		RuntimeProfiler.beginMark("B", "b");
		Thread.sleep(2);
		RuntimeProfiler.beginMark("C", null);
		// All three are open, and open marks are counted whether recorded or not.
		assertEquals(3, RuntimeProfiler.countRunning());
		Thread.sleep(4);
		RuntimeProfiler.endMark();
		RuntimeProfiler.endMark();
		// B and C have ended, but nothing is stored until the root A ends.
		assertEquals(0, RuntimeProfiler.countRecorded());
		RuntimeProfiler.endMark();
		assertEquals(0, RuntimeProfiler.countRunning());
		return RuntimeProfiler.getRecordedInvocationInformations();
	}

	private static InvocationInformation get(List list, int index) {
		return (InvocationInformation) list.get(index);
	}

	@Test
	public void marksNestWithTheirOwnTime() throws Exception {
		List recorded = recordNestedMarks();
		InvocationInformation a = get(recorded, 0);
		InvocationInformation b = get(recorded, 1);
		InvocationInformation c = get(recorded, 2);

		assertEquals(3, recorded.size());
		assertNull(a.getMother());
		assertSame(a, b.getMother());
		assertEquals(Arrays.asList(new Object[] { c }), b.getChildren());
		assertEquals("b", b.getInstanceKey());
		// A's only child is B, so its own time is its duration minus B's.
		assertEquals(a.getDuration() - b.getDuration(), a.getExclusiveCounter());
		assertEquals(b.getDuration() - c.getDuration(), b.getExclusiveCounter());
		// A sleep lasts at least as long as asked, 4 ms being 4,000,000 ns, so only lower bounds
		// are asserted.
		assertTrue(c.getDuration() >= 4000000L);
		assertEquals(c.getDuration(), c.getExclusiveCounter());
	}

	private void assertBLeftOut(Properties settings) throws Exception {
		RuntimeProfiler.setSettings(settings);
		List recorded = recordNestedMarks();
		InvocationInformation a = get(recorded, 0);
		// With B left out, C is second in the flat list and hangs directly under A.
		InvocationInformation c = get(recorded, 1);

		assertEquals(2, recorded.size());
		assertEquals("C", c.getElement());
		assertSame(a, c.getMother());
		assertEquals(a.getDuration() - c.getDuration(), a.getExclusiveCounter());
		// A now holds its own 2 ms and B's 2 ms, at least 4 ms in all.
		assertTrue(a.getExclusiveCounter() >= 4000000L);
	}

	@Test
	public void aMarkLeftOutHandsItsChildrenToItsAncestor() throws Exception {
		Properties include = new Properties();

		include.setProperty("mode", "include");
		include.setProperty("mark.A", "true");
		include.setProperty("mark.C", "true");
		assertBLeftOut(include);
		assertFalse(RuntimeProfiler.isExcludeMode());
		// Called by hand to start the exclude case from the same clean state.
		clean();

		Properties exclude = new Properties();

		exclude.setProperty("mode", "exclude");
		exclude.setProperty("mark.B", "true");
		assertBLeftOut(exclude);
		assertTrue(RuntimeProfiler.isExcludeMode());
	}

	@Test
	public void aSnapshotComesBackWithMothersAndChildren() throws Exception {
		ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(snapshot);

		// The whole list is written as one object, so loadSnapshot takes its collection branch and
		// the links among the three come back as shared references.
		out.writeObject(recordNestedMarks());
		out.close();
		RuntimeProfiler.reset();
		RuntimeProfiler.loadSnapshot(new ByteArrayInputStream(snapshot.toByteArray()));
		List loaded = RuntimeProfiler.getRecordedInvocationInformations();

		assertEquals(3, loaded.size());
		assertSame(get(loaded, 0), get(loaded, 1).getMother());
		assertSame(get(loaded, 2), get(get(loaded, 1).getChildren(), 0));
		assertEquals("b", get(loaded, 1).getInstanceKey());
	}

	@Test
	public void recordingStopsAfterItsTimeout() throws Exception {
		long timeout = RuntimeProfiler.timeout;

		// A 50 ms recording and a 100 ms sleep put the check past stopTime; the static field is
		// restored in finally for the other tests.
		RuntimeProfiler.timeout = 50;
		try {
			RuntimeProfiler.startRecording(null);
			assertTrue(RuntimeProfiler.isEnabled());
			Thread.sleep(100);
			assertFalse(RuntimeProfiler.isEnabled());
			// A mark begun and ended after the timeout goes unrecorded.
			RuntimeProfiler.beginMark("A", null);
			RuntimeProfiler.endMark();
			assertEquals(0, RuntimeProfiler.countRecorded());
		} finally {
			RuntimeProfiler.timeout = timeout;
		}
	}
}
