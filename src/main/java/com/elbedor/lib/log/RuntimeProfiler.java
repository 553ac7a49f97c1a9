/*
 * Times nested code regions per thread: beginMark pushes an entry onto the calling thread's list
 * and endMark pops it, so calls must pair up in last-in, first-out order on the same thread. An
 * entry is an InvocationInformation only while recording is on and the settings select its
 * element, otherwise null, and each recorded mark links to the nearest recorded enclosing mark.
 * When a top-level entry ends, its whole tree is either written to the record file or flattened
 * into the shared in-memory list. startRecording and endRecording switch recording, and isEnabled
 * also stops it once the timeout has passed.
 */
package com.elbedor.lib.log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Records where the portal spends its time. Instrumented code begins and ends marks, which nest per thread;
 * while recording is on, each ended mark that the settings let through becomes an {@link InvocationInformation}.
 */
public class RuntimeProfiler {

	/**
	 * Recording turns itself off after this many milliseconds.
	 */
	static long timeout = 10 * 60 * 1000L;

	private static boolean enabled = false;

	/**
	 * Wall-clock millisecond at which recording ends; it and enabled are only touched inside
	 * methods synchronized on the class.
	 */
	private static long stopTime = 0;

	/**
	 * When non-null, finished roots go here instead of into recorded; opened by startRecording and
	 * closed by endRecording.
	 */
	private static ObjectOutputStream recordFile = null;

	/**
	 * Flat list in which each root is followed by its descendants in pre-order; volatile because
	 * loadSnapshot swaps in a new list instead of filling this one.
	 */
	private static volatile List recorded = new Vector();

	/**
	 * Keys "mode" and "mark." plus an element; replaced as a whole by setSettings, never edited in
	 * place.
	 */
	private static Properties settings = new Properties();

	private static int running = 0;

	private static int sessions = 0;

	/**
	 * The marks begun and not yet ended by the current thread, innermost first: the recorded ones, and null for the others.
	 */
	private static ThreadLocal openMarks = new ThreadLocal();

	public static void beginMark(String element, Object instanceKey) {
		LinkedList marks = (LinkedList) openMarks.get();

		if (marks == null) {
			marks = new LinkedList();
			openMarks.set(marks);
		}
		InvocationInformation info = null;

		if (isEnabled() && isRecorded(element)) {
			InvocationInformation mother = null;

			// Walks outward from the innermost open mark and stops at the first non-null entry, so
			// a mark left out by the settings passes its children to the nearest recorded
			// ancestor: with open marks [null for B, A], C gets the mother A.
			for (Iterator i = marks.iterator(); (mother == null) && i.hasNext();) {
				mother = (InvocationInformation) i.next();
			}
			info = new InvocationInformation(element, instanceKey, mother);
		}
		// Null is pushed too, so each endMark pops exactly the entry of its matching beginMark.
		marks.addFirst(info);
		synchronized (RuntimeProfiler.class) {
			running++;
		}
	}

	public static void endMark() {
		// Needs an earlier beginMark on this thread: with no list the call on null throws
		// NullPointerException, and an empty list makes removeFirst throw NoSuchElementException.
		InvocationInformation info = (InvocationInformation) ((LinkedList) openMarks.get()).removeFirst();

		synchronized (RuntimeProfiler.class) {
			running--;
		}
		if (info != null) {
			// Children ended before this entry, so their durations are final when end subtracts
			// them.
			info.end();
			// Only roots are handed on; a child reaches the output as part of its root's tree.
			if (info.getMother() == null) {
				finished(info);
			}
		}
	}

	private static synchronized void finished(InvocationInformation info) {
		// Checked again so a tree whose root ends after recording stopped or timed out is dropped.
		if (!isEnabled()) {
			return;
		}
		if (recordFile != null) {
			try {
				recordFile.writeObject(info);
				// reset makes the stream forget objects already written, so each root is written
				// in full rather than as a back-reference to an earlier tree.
				recordFile.reset();
				recordFile.flush();
			} catch (IOException e) {
				throw new IllegalStateException("Unable to write to the record file", e);
			}
		} else {
			info.addTo(recorded);
		}
	}

	public static synchronized boolean isEnabled() {
		// The timeout is applied lazily: the first call after stopTime ends the recording and
		// closes the file.
		if (enabled && (System.currentTimeMillis() >= stopTime)) {
			endRecording();
		}
		return enabled;
	}

	public static synchronized long getRemainingTimeout() {
		// Whole seconds left, rounded toward zero: 90,500 ms remaining gives 90.
		return isEnabled() ? (stopTime - System.currentTimeMillis()) / 1000 : 0;
	}

	public static synchronized void startRecording(String file) throws IOException {
		// Closes the file of any previous recording first; a null file means recording to memory.
		endRecording();
		if (file != null) {
			recordFile = new ObjectOutputStream(new FileOutputStream(file));
		}
		enabled = true;
		stopTime = System.currentTimeMillis() + timeout;
	}

	public static synchronized void endRecording() {
		enabled = false;
		if (recordFile != null) {
			try {
				recordFile.close();
			} catch (IOException e) {
				// every finished invocation was flushed already
			}
			recordFile = null;
		}
	}

	public static void reset() {
		recorded.clear();
	}

	public static int countRecorded() {
		return recorded.size();
	}

	public static synchronized int countRunning() {
		return running;
	}

	public static List getRecordedInvocationInformations() {
		// A copy, so callers can iterate while other threads keep appending.
		return new Vector(recorded);
	}

	public static boolean isCurrentTimeInNanos() {
		// Durations come from System.nanoTime, so they are in nanoseconds.
		return true;
	}

	/**
	 * Reads a snapshot (one collection of invocations) or a record file (one top-level invocation after the other)
	 * in place of what is recorded.
	 */
	public static void loadSnapshot(InputStream in) throws IOException {
		// Collected apart and swapped in only after the stream is read to its end, so a failed
		// read leaves the current recording as it was.
		List loaded = new Vector();
		ObjectInputStream objects = new ObjectInputStream(in);

		try {
			while (true) {
				Object read = objects.readObject();

				// A record file holds one root per object whose tree still needs flattening; a
				// snapshot holds a collection that is already flat.
				if (read instanceof InvocationInformation) {
					((InvocationInformation) read).addTo(loaded);
				} else {
					loaded.addAll((Collection) read);
				}
			}
		} catch (EOFException e) {
			// all is read
		} catch (ClassNotFoundException e) {
			throw new IOException("Not a profiler snapshot", e);
		}
		recorded = loaded;
	}

	public static void loadSnapshot(String path) throws IOException {
		InputStream in = new FileInputStream(path);

		try {
			loadSnapshot(in);
		} finally {
			in.close();
		}
	}

	public static void loadProfilerMarks(String path) throws IOException {
		loadSnapshot(path);
	}

	public static synchronized void setSettings(Properties properties) {
		// Copies the entries so later changes to the caller's Properties do not change what is
		// recorded.
		settings = new Properties();
		settings.putAll(properties);
	}

	public static synchronized Map getSettings() {
		return new HashMap(settings);
	}

	public static synchronized boolean isExcludeMode() {
		// Any mode but "include", absent included, means exclude mode, so empty settings exclude
		// nothing and every mark is recorded.
		return !"include".equals(settings.getProperty("mode"));
	}

	public static void loadSettings(InputStream in) throws IOException {
		Properties properties = new Properties();

		properties.load(in);
		setSettings(properties);
	}

	private static synchronized boolean isRecorded(String element) {
		// True when the element's key is listed in include mode or not listed in exclude mode:
		// with mode=include and mark.A, A is recorded and B is not; in exclude mode with mark.B,
		// likewise A is recorded and B is not.
		return isExcludeMode() != settings.containsKey("mark." + element);
	}

	public static synchronized int getSessionCount() {
		return sessions;
	}

	/**
	 * Counts the live HTTP sessions of the web application (registered in web.xml).
	 */
	public static class SessionCounter implements HttpSessionListener {

		public void sessionCreated(HttpSessionEvent event) {
			synchronized (RuntimeProfiler.class) {
				sessions++;
			}
		}

		public void sessionDestroyed(HttpSessionEvent event) {
			synchronized (RuntimeProfiler.class) {
				sessions--;
			}
		}
	}

	/**
	 * One timed run of a mark, linked to its recorded mother and children; serializing one node
	 * writes the whole tree reachable through those links.
	 */
	public static class InvocationInformation implements Serializable {

		private static final long serialVersionUID = 1L;

		private String element;

		private Object instanceKey;

		private InvocationInformation mother;

		private List children = new Vector();

		/**
		 * Needed only until end runs, so it is not serialized.
		 */
		private transient long start;

		private long duration;

		/**
		 * Own time in nanoseconds: the duration minus the durations of the direct children.
		 */
		private long exclusiveCounter;

		InvocationInformation(String element, Object instanceKey, InvocationInformation mother) {
			this.element = element;
			this.instanceKey = instanceKey;
			this.mother = mother;
			if (mother != null) {
				// Joined at begin time, so a mother's children are kept in start order.
				mother.children.add(this);
			}
			start = System.nanoTime();
		}

		void end() {
			duration = System.nanoTime() - start;
			// Example: A lasting 8 ms with a child B of 6 ms keeps 2 ms of its own.
			exclusiveCounter = duration;
			for (Iterator i = children.iterator(); i.hasNext();) {
				exclusiveCounter -= ((InvocationInformation) i.next()).getDuration();
			}
		}

		void addTo(List list) {
			// Pre-order, a node and then each child's subtree, which is the order that recorded
			// and loaded lists keep.
			list.add(this);
			for (Iterator i = children.iterator(); i.hasNext();) {
				((InvocationInformation) i.next()).addTo(list);
			}
		}

		public String getElement() {
			return element;
		}

		public Object getInstanceKey() {
			return instanceKey;
		}

		public InvocationInformation getMother() {
			return mother;
		}

		public List getChildren() {
			return children;
		}

		public long getDuration() {
			return duration;
		}

		public long getExclusiveCounter() {
			return exclusiveCounter;
		}
	}
}
