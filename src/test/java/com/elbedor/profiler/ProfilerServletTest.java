/*
 * Drives the profiler's web pages end to end over HTTP against the web application started once
 * per class, with a fresh cookie store and a stopped, empty profiler before each test. Portal
 * requests built from REQUEST are recorded, then pages are read back as text and figures are
 * picked out with regular expressions. Timings are checked only against lower bounds and wide
 * ranges because sleeps can run long. Each portal request records an Elbedor root plus its four
 * marks, so one request yields 5 invocations and record() yields 10.
 */
package com.elbedor.profiler;

import static com.elbedor.profiler.ProfilerTestServer.get;
import static com.elbedor.profiler.ProfilerTestServer.open;
import static com.elbedor.profiler.ProfilerTestServer.portal;
import static com.elbedor.profiler.ProfilerTestServer.post;
import static com.elbedor.profiler.ProfilerTestServer.read;
import static com.elbedor.profiler.ProfilerTestServer.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The profiler's views and commands, through the running web application.
 */
public class ProfilerServletTest {

	/**
	 * Views key a row by element, " -- " and instance key.
	 */
	private static final String PORTLET = "Portlet.render/instance -- news";

	private static final String SQL = "DB.query_with_handle -- select * from news";

	/**
	 * A portal request: a portlet render (20 ms of its own) with an SQL statement (10 ms) and a template (5 ms) in it,
	 * then an i18n string (1 ms).
	 */
	private static final String[] REQUEST = { "Portlet.render/instance:news,1,20", "DB.query_with_handle:select * from news,2,10", "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate:news.vm,2,5", "I18nString.toString,1,1" };

	@BeforeClass
	public static void startServer() throws Exception {
		ProfilerTestServer.start();
	}

	@Before
	public void newVisitor() {
		ProfilerTestServer.newVisitor();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Finds the first match anywhere in the page, DOTALL letting ".*?" cross lines, and parses
	 * group 1 after dropping thousands commas: "1,234" gives 1234.
	 */
	private static long figure(String page, String regex) {
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(page);

		assertTrue(regex, matcher.find());
		return Long.parseLong(matcher.group(1).replaceAll(",", ""));
	}

	private static long plainStatus(String name) throws IOException {
		// The plain status has one "name:value" line per entry.
		return figure(get("/profiler?view=plainstatus"), name + ":(\\d+)");
	}

	private static long flatTotal(String page, String key) {
		// Takes the first right-aligned cell after the row's gtxkey; Pattern.quote keeps the "*",
		// "." and "/" in keys literal.
		return figure(page, "gtxkey=\"" + Pattern.quote(key) + "\">.*?<td align=right[^>]*>([\\d,]+)</td>");
	}

	/**
	 * Two portal requests recorded through the menu's start and stop.
	 */
	private static void record() throws IOException {
		get("/profiler?cmd=start&view=status&display=flat");
		portal(REQUEST);
		portal(REQUEST);
		get("/profiler?cmd=stop&view=status&display=flat");
		// Two requests of 5 invocations each.
		assertEquals(10, plainStatus("profiler.invocations.recorded"));
	}

	@Test
	public void statusShowsTheProfilerThePortalAndTheMenu() throws IOException {
		String page = get("/profiler");

		assertTrue(page.contains("<a href=\"/Profiler/profiler?view=basic&amp;display=flat\">Profiler Basic</a>"));
		assertTrue(page.contains("<a href=\"?cmd=start&amp;view=status&amp;display=flat\">Start</a>"));
		assertTrue(page.contains("Profiler Status</td><td style=\"color:red\">disabled"));
		assertTrue(page.contains("Recorded Invocations</td><td style=\"\">0 (estimated 0 MB)"));
		assertTrue(page.matches("(?s).*Portal Server</td><td style=\"\">Portal stand-in of the Profiler \\d.*"));
		assertFalse(page.contains("null"));
	}

	@Test
	public void plainStatusCountsTheSessionsAfterAGarbageCollection() throws IOException {
		long sessions = plainStatus("portal.node.sessions");

		portal(REQUEST);
		// precmd=gc runs before the view, and its result is the first line of the output.
		HttpURLConnection connection = open("/profiler?view=plainstatus&precmd=gc");
		String status = new String(read(connection), "UTF-8");

		assertTrue(connection.getContentType().startsWith("text/plain"));
		assertTrue(status.startsWith("profiler.precmd.gc:done"));
		// Either line ending is accepted, so the test does not depend on the server's line
		// separator.
		assertTrue(status.contains("profiler.status:disabled\n") || status.contains("profiler.status:disabled\r\n"));
		// The portal request adds one live session, counted by RuntimeProfiler.SessionCounter.
		assertEquals(sessions + 1, figure(status, "portal.node.sessions:(\\d+)"));
		assertTrue(status.matches("(?s).*portal.node.server:Portal stand-in of the Profiler \\d.*"));
	}

	@Test
	public void portalRequestsAreRecordedOnlyWhileRecording() throws IOException {
		portal(REQUEST);
		// cmd=start with no view parameter still renders the status page.
		String page = get("/profiler?cmd=start");

		assertTrue(page.contains("enabled (Timeout in: "));
		assertTrue(page.contains("<a href=\"?cmd=stop&amp;view=status&amp;display=flat\">Stop</a>"));
		portal(REQUEST);
		// Only the request made while recording counts: 5 invocations.
		assertEquals(5, plainStatus("profiler.invocations.recorded"));
		assertTrue(get("/profiler?cmd=stop&view=status&display=flat").contains("color:red\">disabled"));
		portal(REQUEST);
		// The request after stop adds nothing.
		assertEquals(5, plainStatus("profiler.invocations.recorded"));
	}

	@Test
	public void resetDropsTheRecordingAndGcComesBack() throws IOException {
		record();
		// After reset the basic view has nothing to show.
		assertTrue(get("/profiler?cmd=reset&view=basic&display=flat").contains("No data available."));
		assertEquals(0, plainStatus("profiler.invocations.recorded"));
		assertTrue(get("/profiler?cmd=gc&view=status&display=flat").contains("Profiler Status"));
	}

	@Test
	public void recordingToAFileDownloadsAndLoadsIt() throws IOException {
		File file = File.createTempFile("profiler", ".gtx");

		file.deleteOnExit();
		post("/profiler?cmd=profilersettings", "recordfileenabled=true&recordfilename=" + encode(new File("target", file.getName()).getAbsolutePath()));
		assertTrue(get("/profiler?view=recordfilter").contains("name=\"recordfilename\" size=\"40\" value=\"" + file.getPath() + "\""));
		post("/profiler?cmd=profilersettings", "recordfileenabled=true&recordfilename=" + encode(file.getPath()));
		get("/profiler?cmd=start&view=status&display=flat");
		portal(REQUEST);
		String page = get("/profiler?view=status");

		assertTrue(page.contains("Writing to file: " + file.getPath()));
		assertTrue(page.contains("<a href=\"?cmd=recordedfile\" title=\"Download file\">" + file.getPath() + "</a> ("));
		// While a record file is open, finished roots go to the file only, so the in-memory count
		// stays 0.
		assertEquals(0, plainStatus("profiler.invocations.recorded"));
		get("/profiler?cmd=stop&view=status&display=flat");
		HttpURLConnection download = open("/profiler?cmd=recordedfile");

		assertEquals("attachment; filename=profiler_snapshot.gtx", download.getHeaderField("Content-Disposition"));
		byte[] recording = read(download);

		// The download is the record file byte for byte.
		assertArrayEquals(Files.readAllBytes(file.toPath()), recording);
		get("/profiler?cmd=load&view=status&display=flat&file=" + encode(file.getPath()));
		// Loading the record file rebuilds 5 invocations, the one request's tree flattened.
		assertEquals(5, plainStatus("profiler.invocations.recorded"));
		get("/profiler?cmd=reset&view=status&display=flat");
		// The same bytes uploaded as a multipart file field load the same way.
		upload("/profiler?cmd=snapshot", "snapshot", "profiler_snapshot.gtx", recording);
		assertEquals(5, plainStatus("profiler.invocations.recorded"));
	}

	@Test
	public void snapshotsDownloadUploadAndLoadByPath() throws IOException {
		record();
		HttpURLConnection download = open("/profiler?cmd=snapshot");

		// The download name carries a part starting with a digit between "profiler_snapshot_" and
		// ".gtx".
		assertTrue(download.getHeaderField("Content-Disposition").matches("attachment; filename=profiler_snapshot_\\d[^_]*\\.gtx"));
		byte[] snapshot = read(download);

		get("/profiler?cmd=reset&view=status&display=flat");
		// The uploaded snapshot restores all 10 invocations and is answered with the status page.
		assertTrue(upload("/profiler?cmd=snapshot", "snapshot", "snapshot.gtx", snapshot).contains("Profiler Status"));
		assertEquals(10, plainStatus("profiler.invocations.recorded"));

		File file = File.createTempFile("profiler", ".gtx");
		FileOutputStream out = new FileOutputStream(file);

		file.deleteOnExit();
		out.write(snapshot);
		out.close();
		get("/profiler?cmd=reset&view=status&display=flat");
		// Loading by path with cmd=snapshot is answered with a plain message instead of a page.
		assertEquals("Successfully loaded snapshot.", get("/profiler?cmd=snapshot&file=" + encode(file.getPath())).trim());
		assertEquals(10, plainStatus("profiler.invocations.recorded"));

		// An empty file field is refused with a message.
		assertEquals("No Snapshot given.", upload("/profiler?cmd=snapshot", "snapshot", "", new byte[0]).trim());
	}

	@Test
	public void basicViewSumsWhereTheTimeWent() throws IOException {
		// Before any recording, the basic view has no data.
		assertTrue(get("/profiler?view=basic&display=flat").contains("No data available."));
		record();
		String page = get("/profiler?view=basic&display=flat");
		// Summary for 2 requests, each a portlet of 35 ms inclusive plus 1 ms of I18n, so at least
		// 2 × 36 = 72 ms.
		long total = figure(page, "<h2>Summary</h2>.*?<td align=\"right\">2</td><td align=\"right\">([\\d,]+) ms</td>");

		// Portlets 2 × 20 ms of own time, SQL 2 × 10, templates 2 × 5 and I18n 2 × 1.
		assertTrue(figure(page, "<td>Portlets</td><td align=\"right\">([\\d,]+)</td>") >= 40);
		assertTrue(figure(page, "<td>SQL</td><td align=\"right\">([\\d,]+)</td>") >= 20);
		assertTrue(figure(page, "<td>Template rendering</td><td align=\"right\">([\\d,]+)</td>") >= 10);
		assertTrue(figure(page, "<td>I18n</td><td align=\"right\">([\\d,]+)</td>") >= 2);
		assertTrue(total >= 72);
		// The news portlet row has its inclusive time, 2 × 35 = 70 ms, over 2 calls.
		assertTrue(figure(page, "<td>news</td><td align=\"right\">([\\d,]+)</td><td align=\"right\">2</td>") >= 70);
		assertTrue(page.contains("<td>select * from news</td>"));
		assertTrue(page.contains("<td>news.vm</td>"));
		assertFalse(page.contains("null"));
	}

	@Test
	public void advancedFlatViewShowsEachRegionInclusiveOrExclusive() throws IOException {
		record();
		String page = get("/profiler?view=advanced&display=flat&limit=0");

		assertTrue(page.matches("(?s).*element\\s+DB</strong><br/>SQL statements\\..*"));
		assertTrue(page.matches("(?s).*element\\s+Portlet</strong><br/>Rendering of and actions on portlets\\..*"));
		// Seven figures come before the call count 2 in the portlet's row.
		assertTrue(page.matches("(?s).*gtxkey=\"" + Pattern.quote(PORTLET) + "\">(.*?<td align=right[^>]*>[^<]+</td>){7}<td align=right[^>]*>2</td></tr>.*"));
		long inclusive = flatTotal(page, PORTLET);
		long exclusive = flatTotal(get("/profiler?view=advanced&display=flat&timestype=exclusive"), PORTLET);

		// Inclusive time covers 20 + 10 + 5 ms twice, at least 70 ms.
		assertTrue(inclusive >= 70);
		// Own time drops the children's 2 × 15 = 30 ms; the bound inclusive − 25 leaves 5 ms for
		// overrun.
		assertTrue(exclusive >= 40 && exclusive < inclusive - 25);
		assertFalse(page.contains("null"));

		// a portlet in itself, of 2.3 and 2.2 s: their squares in ns no longer fit in a long
		get("/profiler?cmd=reset&view=status&display=flat");
		get("/profiler?cmd=start&view=status&display=flat");
		// The second mark, at depth 2, nests inside the first: the inner one lasts 2,200 ms and
		// the outer one 100 + 2,200 = 2,300 ms inclusive.
		portal(new String[] { "Portlet.render/instance:news,1,100", "Portlet.render/instance:news,2,2200" });
		get("/profiler?cmd=stop&view=status&display=flat");
		long deviation = figure(get("/profiler?view=advanced&display=flat&limit=0&timestype=inclusive"), "gtxkey=\"" + Pattern.quote(PORTLET) + "\">(?:.*?<td align=right[^>]*>[^<]+</td>){5}<td align=right[^>]*>([\\d,]+)</td>");

		// The sixth figure of the row: for 2,300 and 2,200 ms the sample standard deviation is 100
		// / √2, about 71 ms, and the 65 to 90 range allows for overrun.
		assertTrue(deviation >= 65 && deviation < 90);
	}

	@Test
	public void treeOpensAClosedNodeThroughTheAjaxCall() throws IOException {
		record();
		// maxdepth=1 renders the portlet below the root but closed, with its children left out.
		String page = get("/profiler?view=advanced&display=tree&rootKey=Elbedor&rootPath=Elbedor&maxdepth=1");

		assertTrue(page.contains("gtxToggleFlapping(this, 'Elbedor', 'Elbedor|" + PORTLET + "', 1, 'advanced', 1)\" class=\"closed\""));
		assertFalse(page.contains("gtxkey=\"" + SQL));
		// The ajax call fetches the rows under the node named by rootPath, whose keys are joined
		// by "|", starting at depth 2.
		String rows = get("/profiler?cmd=ajax&display=tree&view=advanced&rootKey=Elbedor&depth=1&maxdepth=1&rootPath=" + encode("Elbedor|" + PORTLET));

		assertTrue(rows.startsWith("<tr gtxdepth=\"2\" gtxkey=\"" + SQL + "\""));
		assertTrue(rows.contains("gtxkey=\"TemplateEngine2/VelocityTemplateProcessor.translate/evaluate -- news.vm\""));
		// Rooted at the portlet, the tree shows it at depth 0 with a link up to Elbedor.
		page = get("/profiler?view=advanced&display=tree&rootPath=" + encode("Elbedor|" + PORTLET));
		assertTrue(page.contains("<a href=\"?view=advanced&amp;rootPath=Elbedor\">up</a>"));
		assertTrue(page.contains("<tr gtxdepth=\"0\" gtxkey=\"" + PORTLET + "\""));
	}

	@Test
	public void callerTreeShowsWhoCalledAnElement() throws IOException {
		record();
		// showCaller turns the tree around: the SQL key is the root and its callers hang below it.
		String page = get("/profiler?view=advanced&display=tree&showCaller=true&rootPath=&rootKey=" + encode(SQL));

		assertTrue(page.contains("Caller tree for <i>\"" + SQL + "\"</i>"));
		// SQL's caller is at depth 1 and that caller's caller, Elbedor, is at depth 2.
		assertTrue(page.contains("<tr gtxdepth=\"1\" gtxkey=\"" + PORTLET + "\""));
		assertTrue(page.contains("<tr gtxdepth=\"2\" gtxkey=\"Elbedor\""));
		// The ajax form of the caller tree returns the same ancestors.
		String rows = get("/profiler?cmd=ajax&display=tree&view=advanced&depth=0&maxdepth=5&rootKey=" + encode(SQL) + "&rootPath=" + encode(SQL));

		assertTrue(rows.contains("<tr gtxdepth=\"2\" gtxkey=\"Elbedor\""));
	}

	@Test
	public void displaySettingsAreKeptInTheSession() throws IOException {
		record();
		long ms = flatTotal(get("/profiler?view=advanced&display=flat&limit=0"), PORTLET);
		// Unit ns, a 50% line and limit=50 are set on this request.
		String page = get("/profiler?view=advanced&display=flat&unit=ns&percentLine=50&limit=50");
		long ns = flatTotal(page, PORTLET);

		assertTrue(page.contains("<th>total (<span class=\"unit\">ns</span>)</th>"));
		assertTrue(page.contains("<span class=\"percentline\">50</span>%-line"));
		// The ms figure is truncated: the ns figure lies in [ms × 10^6, (ms + 1) × 10^6).
		assertTrue(ns >= ms * 1000000 && ns < (ms + 1) * 1000000);
		// Without these parameters the settings kept in the session still apply: the portlet row
		// shows, and the I18n row of 2 ms stays hidden.
		page = get("/profiler?view=advanced&display=flat");
		assertTrue(page.contains("gtxkey=\"" + PORTLET));
		assertFalse(page.contains("gtxkey=\"I18nString.toString\""));
		// Seconds are the ms figure divided by 1000 and truncated.
		assertEquals(ms / 1000, flatTotal(get("/profiler?view=advanced&display=flat&unit=s"), PORTLET));
	}

	@Test
	public void profilerSettingsChooseWhatIsRecorded() throws IOException {
		// A profiler.properties in the folder named by the confpath property is offered as Custom
		// Settings: include mode recording only Elbedor and I18nString.toString.
		File folder = Files.createTempDirectory("portal").toFile();
		FileOutputStream custom = new FileOutputStream(new File(folder, "profiler.properties"));

		custom.write("mode=include\nmark.Elbedor=true\nmark.I18nString.toString=true\n".getBytes("UTF-8"));
		custom.close();
		System.setProperty("com.elbedor.portal.confpath", folder.getPath());
		String page = get("/profiler?view=recordfilter");

		assertTrue(page.contains("<option value=\"/com/elbedor/lib/log/minimal.properties\">Minimal Settings</option>"));
		assertTrue(page.contains("<option value=\"custom\">Custom Settings</option>"));
		// Loading the bundled minimal settings is answered with the list of marks they record.
		page = post("/profiler?cmd=loadsettings", "file=" + encode("/com/elbedor/lib/log/minimal.properties"));
		assertTrue(page.contains("Following profiler marks are recorded:"));
		assertTrue(page.contains("<li>SQL query (with handle)</li>"));
		post("/profiler?cmd=loadsettings", "file=custom");
		get("/profiler?cmd=start&view=status&display=flat");
		portal(REQUEST);
		// Include mode with two marks, Elbedor and I18nString.toString, gives 2 per request.
		assertEquals(2, plainStatus("profiler.invocations.recorded"));
		// Changed while recording, the filter is not applied: the page still lists recorded marks
		// and its checkboxes are disabled.
		page = post("/profiler?cmd=recordfilter", "mode=exclude&mark=mark.DB.query_with_handle");
		assertTrue(page.contains("Following profiler marks are recorded:"));
		assertTrue(page.contains("<input type=\"checkbox\" name=\"mark\" value=\"mark.I18nString.toString\" checked=\"checked\" disabled=\"disabled\"/>"));
		get("/profiler?cmd=stop&view=status&display=flat");
		get("/profiler?cmd=reset&view=status&display=flat");
		// Once stopped, the same post switches to exclude mode with only the SQL query mark left
		// out.
		page = post("/profiler?cmd=recordfilter", "mode=exclude&mark=mark.DB.query_with_handle");
		assertTrue(page.contains("<h3>Following profiler marks are <u>excluded</u> from recording:</h3>\n<ul>\n<li>SQL query (with handle)</li>\n</ul>"));
		get("/profiler?cmd=start&view=status&display=flat");
		portal(REQUEST);
		// 5 minus the excluded SQL query gives 4.
		assertEquals(4, plainStatus("profiler.invocations.recorded"));
		System.clearProperty("com.elbedor.portal.confpath");
	}

	@Test
	public void displayFilterNarrowsTheAdvancedViews() throws IOException {
		record();
		// The display filter keeps the Elbedor root and the chosen SQL mark in the views and hides
		// the portlet.
		post("/profiler?cmd=displayfilter", "mark=DB.query_with_handle");
		assertTrue(get("/profiler?view=displayfilter").contains("<input type=\"checkbox\" name=\"mark\" value=\"DB.query_with_handle\" checked=\"checked\"/>"));
		String page = get("/profiler?view=advanced&display=flat&limit=0");

		assertTrue(page.contains("gtxkey=\"Elbedor\""));
		assertTrue(page.contains("gtxkey=\"" + SQL + "\""));
		assertFalse(page.contains("gtxkey=\"" + PORTLET + "\""));
		page = get("/profiler?view=advanced&display=tree&rootKey=Elbedor&rootPath=Elbedor");
		// With the portlet hidden, SQL appears directly under the root at depth 1.
		assertTrue(page.contains("<tr gtxdepth=\"1\" gtxkey=\"" + SQL + "\""));
	}

	@Test
	public void cacheViewShowsTheJcsRegions() throws IOException {
		// The cache view lists cache regions by name and carries the profiler menu.
		String page = get("/profiler/cache");

		assertTrue(page.contains(">Profiler Basic</a>"));
		assertTrue(page.contains("<td>gtx-profiler-init-cache-region</td>"));
	}
}
