/*
 * Serves a browser console for the runtime profiler. GET requests render status, flat, tree,
 * settings and cache pages. POST requests change the recording filter, the display filter, the
 * loaded settings file and the record-file options, or upload a snapshot. process puts the
 * caller's session in a thread-local, so the static getters (unit, percent line, times type,
 * display filter, show-caller) read each user's choices while a page is being written. Recorded
 * invocations from RuntimeProfiler are grouped into InvocationSum objects, either flat by element
 * key in getElements or as a tree below a chosen key in getTree. They are then printed as HTML
 * tables or passed to Velocity templates, which get this servlet as "provider" for the analysis
 * methods near the end. Tree nodes are addressed by "|"-joined paths, escaped by
 * transformListToRootPath and read back by transformRootPathToList.
 */
package com.elbedor.profiler;

import com.elbedor.api.lib.cache.PortalCache;
import com.elbedor.api.lib.cache.PortalCacheException;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.etc.PortalConfigurationHelper;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.license.LicenseChecker;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.log.RuntimeProfiler.InvocationInformation;
import com.elbedor.lib.log.profilerconstants.ComponentsConstants;
import com.elbedor.lib.log.profilerconstants.JavaParserConstants;
import com.elbedor.lib.log.profilerconstants.PortalLifecycleConstants;
import com.elbedor.lib.version.VersionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Holds no per-request data in fields: the mark lists, settings names and labels are filled once
 * in init, and per-user choices live in the HTTP session, reached through sessionHolder.
 */
public class ProfilerServlet extends HttpServlet {

	/**
	 * Regex-to-replacement pairs for escapeJS. The LinkedHashMap keeps insertion order, so
	 * backslashes are doubled first; if quotes or newlines were escaped first, the backslashes
	 * they add would be doubled again. The values use replaceAll replacement syntax, so "\\\\\\\\"
	 * in source emits two literal backslashes and "\\\\\"" emits a backslash followed by a quote.
	 */
	private static final Map javaScriptEscapes;

	static {
		javaScriptEscapes = new LinkedHashMap();

		javaScriptEscapes.put("\\\\", "\\\\\\\\");
		javaScriptEscapes.put("\"", "\\\\\"");
		javaScriptEscapes.put("'", "\\\\'");
		javaScriptEscapes.put("\n", "\\\\n");
}

	private static final long serialVersionUID = 5199736707023084720L;

	/**
	 * Index i stands for 1024 to the power i bytes, so bytesTo finds the divisor by looking up the
	 * unit name here; "MB" at index 2 divides by 1,048,576.
	 */
	private static String[] filesizeUnits = new String[]{ "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };

	/**
	 * Session of the request the current thread is serving, set by process and read by every
	 * static getCurrent... method; while it is null, those getters return their defaults.
	 */
	private static ThreadLocal sessionHolder = new ThreadLocal();

	private static final String PERCENT_LINE_SESSION_ATTRIBUTE = "percentLineSessionAttribute";

	private static final String UNIT_SESSION_ATTRIBUTE = "unitSessionAttribute";
	
	private static final String UNIT_MS = "ms";
	
	private static final String UNIT_NS = "ns";
	
	private static final String UNIT_S = "s";
	
	/**
	 * The tree table's label area spans this many narrow columns. Each depth level uses one indent
	 * cell and the label cell spans the rest, so the figure columns line up at every depth.
	 */
	private static final int TREE_FIRSTCOL_SPAN = 50;
	private static final String TREE_FIRSTCOL_INDENT_WIDTH = "10px";
	
    /**
     * Minimum share of the reference duration, in percent, that a row needs in order to be shown,
     * unless the request or session gives another.
     */
    private static final int LIMIT_DEFAULT = 1;

	/**
	 * Sorted "mark."-prefixed names of the profiler constants, built once in init; both mark
	 * selector forms list these.
	 */
	private List profilerMarks;

	private static final String DISPLAY_FILTER = "displayFilterSessionAttribute";

	/**
	 * Names of the settings resources offered on the settings page, taken from
	 * "settings."-prefixed keys of ProfilerServlet.properties; doPost loads the chosen one with
	 * getResourceAsStream relative to this class.
	 */
	private List settingsFiles = new Vector();

	private static final String SHOW_LIFECYCLE_INSTANCE = "showLifeCycleInstancesSessionAttribute";

	/**
	 * Element names from the "mark." keys of minimal.properties. The basic view filters by this
	 * list instead of the user's display filter.
	 */
	private List basicViewFilter = new Vector();

	private static final String RECORD_FILE_ENABLED = "recordFileEnabledSessionAttribute";

	private static final String RECORD_FILE_FILENAME = "recordFileSessionAttribute";

	private static final String TIMES_TYPE = "timesTypeSessionAttribute";

	/**
	 * Times type stored in the session: inclusive shows each element's full duration, exclusive
	 * shows the twin sum built from exclusive counters.
	 */
	private static final int TIMES_TYPE_INCLUSIVE = 1;

	private static final int TIMES_TYPE_EXCLUSIVE = 2;

	/**
	 * Reads the element labels and settings list, then the basic view filter. An IOException on
	 * the label file is only logged, but one on minimal.properties fails servlet startup.
	 */
	public void init() throws ServletException {
		profilerMarks = getProfilerMarks(false);
		readableElementNames = new Properties();
		try {
			readableElementNames.load(getClass().getResourceAsStream("ProfilerServlet.properties"));
			// The label properties also hold "settings.<resource>" entries; each key is stripped
			// of its prefix and kept as a loadable resource name.
			for (Iterator iterator = readableElementNames.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if (key.startsWith("settings.")) {
					settingsFiles.add(key.substring("settings.".length()));
				}
			}
		} catch (IOException e) {
			log("Error while reading ProfilerServlet.properties", e);
		}

		try {
			Properties minimalSettings = new Properties();

			minimalSettings.load(RuntimeProfiler.class.getResourceAsStream("minimal.properties"));

			for (Iterator iterator = minimalSettings.keySet().iterator(); iterator.hasNext();) {
				String entry = (String) iterator.next();

				// Only "mark." keys of the minimal settings count; the prefix is removed so
				// entries compare with InvocationInformation element names.
				if (entry.startsWith("mark.")) {
					basicViewFilter.add(entry.substring("mark.".length()));
				}
			}
		} catch (IOException e) {
			throw new ServletException("Unable to initialize the basic view filter", e);
		}
	}

	public ProfilerServlet() {
		super();
	}

	/**
	 * Returns whatever process stored for this thread; null outside process, or when the request
	 * had no session and none was created.
	 */
	public static HttpSession getCurrentSession() {
		return (HttpSession) sessionHolder.get();
	}

	public static String getCurrentSelectedUnit() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return null;
		}

		return (String) session.getAttribute(UNIT_SESSION_ATTRIBUTE);
	}

	/**
	 * Falls back to inclusive when there is no session or no usable attribute, which
	 * ObjectTransformer.getInt is given as its default.
	 */
	public static int getCurrentTimesType() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return TIMES_TYPE_INCLUSIVE;
		}

		return ObjectTransformer.getInt(session.getAttribute(TIMES_TYPE), TIMES_TYPE_INCLUSIVE);
	}

	/**
	 * Milliseconds unless the session holds another unit; convertDuration understands "ns", "ms"
	 * and "s".
	 */
	public static String getCurrentUnit() {
		String selectedUnit = getCurrentSelectedUnit();

		if (selectedUnit != null) {
			return selectedUnit;
		} else {
			return UNIT_MS;
		}
	}

	public static Integer getCurrentSelectedPercentLine() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return null;
		}

		return (Integer) session.getAttribute(PERCENT_LINE_SESSION_ATTRIBUTE);
	}

	/**
	 * Percentile shown in the "%-line" column; 90 unless the user picked another through the
	 * percentLine parameter.
	 */
	public static int getCurrentPercentLine() {
		Integer selectedPercent = getCurrentSelectedPercentLine();

		if (selectedPercent != null) {
			return selectedPercent.intValue();
		} else {
			return 90;
		}
	}

	public static String getCurrentSelectedRecordFile() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return null;
		}

		return (String) session.getAttribute(RECORD_FILE_FILENAME);
	}

	/**
	 * Returns an empty string rather than null, so callers can concatenate, strip or test it with
	 * StringUtils.isEmpty.
	 */
	public static String getCurrentRecordFile() {
		String file = getCurrentSelectedRecordFile();

		if (file == null) {
			file = "";
		}

		return file;
	}

	/**
	 * Returns 0 when no path is set, the file does not exist or the path is a directory, so
	 * printStats shows no download link then.
	 */
	public static long getCurrentRecordFileLength() {
		String filepath = getCurrentRecordFile();

		if (!StringUtils.isEmpty(filepath)) {
			File file = new File(filepath);

			if ( (file.exists()) && (file.isFile())) {
				return file.length();
			}
		}

		return 0;
	}

	/**
	 * Picks the unit by size: below 1024 as whole bytes, below 1 MiB as KB with two decimals,
	 * otherwise MB. For example 1536 becomes 1.5 KB, through bytesTo.
	 */
	protected static String formatFileLength(long length) {
		if (length < 1024) {
			return bytesTo(length, "B", 0);
		} else if (length < (1024 * 1024)) {
			return bytesTo(length, "KB", 2);
		} else {
			return bytesTo(length, "MB", 2);
		}
	}

	public static Boolean getCurrentSelectedRecordFileEnabled() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return null;
		}

		return (Boolean) session.getAttribute(RECORD_FILE_ENABLED);
	}

	/**
	 * Recording into a file is off unless the session explicitly holds true.
	 */
	public static boolean getCurrentRecordFileEnabled() {
		Boolean enabled = getCurrentSelectedRecordFileEnabled();

		if (enabled != null) {
			return enabled.booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Multipart bodies can only be snapshot uploads. Any other POST is dispatched on the cmd
	 * parameter, and each handled command ends with a redirect or a delegated render.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (FileUpload.isMultipartContent(req)) {
			DiskFileUpload fileUpload = new DiskFileUpload();

			try {
				List items = fileUpload.parseRequest(req);
				Iterator i = items.iterator();
				FileItem snapshotFileItem = null;

				// Scans all parts and keeps the last "snapshot" field that has a non-empty file
				// name; an empty name means the form was sent without choosing a file.
				while (i.hasNext()) {
					FileItem fileItem = (FileItem) i.next();

					if ("snapshot".equals(fileItem.getFieldName()) && !StringUtils.isEmpty(fileItem.getName())) {
						snapshotFileItem = fileItem;
				}
		}

				if (snapshotFileItem == null) {
					res.getWriter().println("No Snapshot given.");
			return;
		}
				// The uploaded stream replaces the recorded data in RuntimeProfiler. The redirect
				// then turns the POST into a GET of the same page, so a browser reload does not
				// upload again.
				RuntimeProfiler.loadSnapshot(snapshotFileItem.getInputStream());
				res.sendRedirect(req.getRequestURI());
				return;
			} catch (Exception e) {
				log("Error while parsing file upload request.", e);
				// Fehler bei der Übertragung.
			}
		} else {
			String cmd = req.getParameter("cmd");

			// Stores the checked element names as the session display filter. No checked box gives
			// an empty list; unlike a missing filter (null), that hides every flat row except the
			// reference key.
			if ("displayfilter".equals(cmd)) {
				String[] mark = req.getParameterValues("mark");
				List displayFilter = new Vector();

				if (mark != null) {
					for (int i = 0; i < mark.length; i++) {
						displayFilter.add(mark[i]);
					}
				}
				req.getSession(true).setAttribute(DISPLAY_FILTER, displayFilter);
				res.sendRedirect(req.getRequestURI());
				return;
			} else if ("recordfilter".equals(cmd)) {
				// The recording filter only changes while the profiler is stopped; a request made
				// during recording just redirects back to the settings page.
				if (!RuntimeProfiler.isEnabled()) {
					String mode = ObjectTransformer.getString(req.getParameter("mode"), "exclude");

					// Any mode other than "exclude", including an unknown value, becomes
					// "include".
					if (!"exclude".equals(mode)) {
						mode = "include";
					}
					String[] mark = req.getParameterValues("mark");
					Properties props = new Properties();

					props.setProperty("mode", mode);
					if (mark != null) {
						for (int i = 0; i < mark.length; i++) {
							// Each selected mark becomes a property set to "true" beside "mode",
							// and the whole set replaces the profiler settings.
							props.setProperty(mark[i], "true");
						}
					}
					RuntimeProfiler.setSettings(props);
				}
				res.sendRedirect(req.getRequestURI() + "?view=recordfilter");
				return;
			} else if ("loadsettings".equals(cmd)) {
				String file = req.getParameter("file");

				if (!RuntimeProfiler.isEnabled() && !StringUtils.isEmpty(file)) {
					InputStream fileStream = null;

					// "custom" means profiler.properties in the portal configuration folder. Any
					// other value is used as a resource name relative to this class, and
					// getResourceAsStream returns null for unknown names, so nothing is loaded.
					if ("custom".equals(file)) {
						File confFile = getProfilerConfigurationFile();

						if (confFile.exists()) {
							fileStream = new FileInputStream(confFile);
						}
					} else {
						fileStream = getClass().getResourceAsStream(file);
					}
					if (fileStream != null) {
						RuntimeProfiler.loadSettings(fileStream);
						fileStream.close();
					}
				}
				res.sendRedirect(req.getRequestURI() + "?view=recordfilter");
				return;
			} else if ("ajax".equals(cmd)) {
				// AJAX posts are rendered exactly like GET requests.
				process(req, res);
				return;
			} else if ("profilersettings".equals(cmd)) {
				// Checkbox absent means false, because unchecked boxes are not submitted.
				boolean recordFileEnabled = ObjectTransformer.getBoolean(req.getParameter("recordfileenabled"), false);
				String recordFilename = req.getParameter("recordfilename");

				if (!StringUtils.isEmpty(recordFilename)) {
					// the record file is kept inside the record folder
					File recordFile = new File(getRecordFolder(), new File(recordFilename).getName());

					// Compares canonical paths, so the stored name is kept only when the resolved
					// parent is the record folder; otherwise an empty path is stored. For example
					// "../x/run.log" is reduced to run.log in the temp folder before this check.
					recordFilename = getRecordFolder().getCanonicalFile().equals(recordFile.getCanonicalFile().getParentFile()) ? recordFile.getPath() : "";
				}
				// Both values go into a session created on demand; the start command in process
				// reads them later through the thread-local getters.
				req.getSession(true).setAttribute(RECORD_FILE_ENABLED, new Boolean(recordFileEnabled));
				req.getSession(true).setAttribute(RECORD_FILE_FILENAME, recordFilename);
				res.sendRedirect(req.getRequestURI());
				return;
			}
		}
		// Reached by an unknown cmd or by a failed or empty upload.
		res.getWriter().println("Error while processing request.");
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The plain status view skips process, so it neither touches the session nor renders HTML.
		if ("plainstatus".equals(request.getParameter("view"))) {
			processPlainStatus(request, response);
		} else {
			process(request, response);
		}
	}

	/**
	 * Writes "key:value" lines for tools that poll the server. An optional precmd=gc runs a
	 * collection first, so the memory figures read below reflect the heap after it.
	 */
	protected void processPlainStatus(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain");

		PrintWriter writer = response.getWriter();
		String cmd = request.getParameter("precmd");

		if (cmd != null) {
			if ("gc".equalsIgnoreCase(cmd)) {
				Runtime.getRuntime().gc();
				writer.println("profiler.precmd.gc:done");
			}
		}

		Runtime runtime = Runtime.getRuntime();

		writer.println("profiler.status:" + (RuntimeProfiler.isEnabled() ? "enabled" : "disabled"));
		writer.println("profiler.timeout:" + RuntimeProfiler.getRemainingTimeout());
		writer.println("profiler.invocations.recorded:" + RuntimeProfiler.countRecorded());
		writer.println("profiler.invocations.running:" + RuntimeProfiler.countRunning());

		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long maxMemory = runtime.maxMemory();
		// Used memory is derived as allocated heap minus its free part; max is the ceiling the
		// heap may still grow to.
		long usedMemory = totalMemory - freeMemory;

		writer.println("jvm.memory.free:" + freeMemory);
		writer.println("jvm.memory.used:" + usedMemory);
		writer.println("jvm.memory.total:" + totalMemory);
		writer.println("jvm.memory.max:" + maxMemory);

		writer.println("portal.node.sessions:" + RuntimeProfiler.getSessionCount());
		// The registered-sign character is replaced by its HTML entity even in this plain-text
		// output.
		writer.println("portal.node.server:" + VersionProvider.getVersion().getInfo().replaceAll("®", "&reg;"));
		writer.println("system.processors:" + runtime.availableProcessors());
	}

	protected void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set first so every static getter used during rendering sees this user's session.
		// getSession(false) means that merely viewing a page does not create a session.
		sessionHolder.set(request.getSession(false));
		response.setContentType("text/html");

        // Selected minimum percentage to display
        int selectedLimit = LIMIT_DEFAULT;
        String limit = request.getParameter("limit");

        if (limit != null) {
            try {
                selectedLimit = Integer.parseInt(limit);
            } catch (NumberFormatException nfe) {
                // do nothing, 0 is valid default
                selectedLimit = 0;
            }
            // Store limit in session to keep selection over page changes
            request.getSession().setAttribute("limit", new Integer(selectedLimit));
        } else {
            // Fall back to the limit stored in the session
            HttpSession session = request.getSession(false);

            if (session != null) {
                Object filter = session.getAttribute("limit");
                if (filter != null) {
                    selectedLimit = ((Integer)filter).intValue();
                }
            }
        }

        // A showCaller parameter is stored in the session, creating one if needed; without the
        // parameter the earlier choice stays in effect.
        String showCaller = request.getParameter("showCaller");

        if (showCaller != null) {
        	setShowCaller(request.getSession(true), ObjectTransformer.getBoolean(showCaller, DEFAULT_SHOW_CALLER));
        }


		String view = request.getParameter("view");

		// With no view parameter the status page is shown.
		if (StringUtils.isEmpty(view)) {
			view = "status";
		}

		// Advanced pages use the session's display filter and the region table; basic pages use
		// basicViewFilter and the Velocity basic view.
		boolean showAdvanced = "advanced".equalsIgnoreCase(view);

        String cmd = request.getParameter("cmd");
		// Every recognised command that does not return early ends in a redirect. Only a missing
		// or unknown cmd goes on to render the page.
		boolean redirect = true;

		if ("start".equals(cmd)) {
			// The record file path is passed only when file recording is enabled; otherwise null
			// is passed and the invocations are recorded in memory.
			boolean fileRecordingEnabled = getCurrentRecordFileEnabled();
			String file = null;

			if (fileRecordingEnabled) {
				file = getCurrentRecordFile();
			}
			RuntimeProfiler.startRecording(file);
	   } else if ("stop".equals(cmd)) {
			RuntimeProfiler.endRecording();
		} else if ("reset".equals(cmd)) {
			RuntimeProfiler.reset();
		} else if ("gc".equals(cmd)) {
			Runtime.getRuntime().gc();
		} else if ("load".equals(cmd)) {
			if (request.getParameter("file") != null) {
				String file = request.getParameter("file");

				RuntimeProfiler.loadProfilerMarks(file);
			}
		} else if ("snapshot".equals(cmd)) {
			// With a file parameter, a snapshot is loaded from that server path. Without one, the
			// recorded invocations are sent as a download.
			if (request.getParameter("file") != null) {
				String file = request.getParameter("file");

				RuntimeProfiler.loadSnapshot(file);
				response.getWriter().println("Successfully loaded snapshot.");
				return;
			} else {
				response.setContentType("application/octet-stream");

				String filename = "profiler_snapshot";
				String serial = LicenseChecker.getSerial();

				// The download name joins a fixed prefix, the first four characters of the license
				// serial when one exists, and the product version. A serial shorter than four
				// characters would throw here.
				if (serial != null) {
					filename += "_" + serial.substring(0, 4);
				}
				filename += "_" + VersionProvider.getVersion().getVersion();
				response.addHeader("Content-Disposition", "attachment; filename=" + filename + ".gtx");

				Collection coll = RuntimeProfiler.getRecordedInvocationInformations();
				// The collection is written with standard Java serialization; the multipart upload
				// in doPost and the "snapshot" load above read such a file back through
				// RuntimeProfiler.loadSnapshot.
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(response.getOutputStream());

				objectOutputStream.writeObject(coll);
				objectOutputStream.close();
				return;
			}
		} else if ("recordedfile".equals(cmd)) {
			// When file recording is off, or the file cannot be opened, the response ends with no
			// body.
			boolean recordFileEnabled = getCurrentRecordFileEnabled();

			if (recordFileEnabled) {
				response.setContentType("application/octet-stream");

				response.addHeader("Content-Disposition", "attachment; filename=profiler_snapshot.gtx");

				String filepath =getCurrentRecordFile();
				InputStream in = null;

				try {
					in = new FileInputStream(filepath);
				} catch (FileNotFoundException fnfe) {
					return;
				}
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[1024];
				int length = 0;

				try {
					// read returns -1 at end of file, which ends the copy; the input is closed in
					// finally even if writing to the client fails.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
				} finally {
					in.close();
				}
				out.close();
			}
			return;
		} else if ("ajax".equals(cmd)) {
			// Returns only the HTML rows for the children of the node at rootPath, so a client can
			// expand one branch without reloading the page. Requests without rootKey or rootPath,
			// or whose key matches no recording, get an empty response.
			if ("tree".equals(request.getParameter("display"))) {
				String rootKey = request.getParameter("rootKey");
				String rootPath = request.getParameter("rootPath");
				// depth is the level of the node being expanded and maxdepth the number of levels
				// to open below it. With depth 2 and maxdepth 1, children print at depth 3 with a
				// limit of 3, so their own children stay closed.
				int depth = ObjectTransformer.getInt(request.getParameter("depth"), 0);
				int maxdepth = ObjectTransformer.getInt(request.getParameter("maxdepth"), 1);

				if ((rootKey == null) || (rootPath == null)) {
					return;
				}
				Collection recordings = RuntimeProfiler.getRecordedInvocationInformations();
					InvocationSum root = getTree(recordings, rootKey, showAdvanced ? getCurrentDisplayFilter() : basicViewFilter, isShowCaller());

				if (root == null) {
					return;
				}
				// The reference duration is taken from the tree root before descending, so the
				// percentages in the returned rows are shares of the whole tree.
				long refDur = root.getTotalDuration();

				// Find the InvocationSum parent according to the given rootPath.
				List rootPathList = transformRootPathToList(rootPath);

				// The first path element names the root itself and is skipped. getNodeByPath never
				// returns null for a non-null root, so the loop below is safe to run.
				root = getNodeByPath(root, rootPathList.subList(1, rootPathList.size()));

				PrintWriter writer = response.getWriter();

				for (Iterator iter = root.getChildSums().iterator(); iter.hasNext();) {
					InvocationSum child = (InvocationSum) iter.next();
					// -1 turns off opening nodes by percentage, so only the depth limit decides.
					int openToPercent = -1;

					printSumNew(child, writer, depth+1, refDur, (depth+maxdepth), !"true".equals(request.getParameter("notrim")),rootKey, openToPercent, selectedLimit, showAdvanced, getCurrentTimesType());
				}
				return;
			}
		} else {
			redirect = false;
		}
		if (redirect) {
			// The redirect keeps view and display but drops cmd, so reloading the result page does
			// not repeat the command.
			response.sendRedirect(request.getRequestURI()+"?view=" + view + (request.getParameter("display") == null ? "" : "&display=" + request.getParameter("display")));
			return;
		}

		String display = request.getParameter("display");
		// A display parameter creates a session so the choice is remembered. Without one, the
		// stored choice is used, or "flat" the first time; with no session at all, display stays
		// null.
		HttpSession session = request.getSession(display != null);

		if (session != null) {
			if (display == null) {
				display = (String) session.getAttribute("display");
				if (display == null) {
					display = "flat";
					session.setAttribute("display", display);
				}
			} else {
				session.setAttribute("display", display);
			}
		}

		PrintWriter writer = response.getWriter();

		printHtmlHeaders(writer);

		// A request URI ending in "cache" shows the cache administration JSP below the menu
		// instead of any profiler page.
		boolean showCache = request.getRequestURI().endsWith("cache");

		printCmds(writer, showCache, view, request, true, true);

		if (showCache) {
			// Make sure the profiler init cache region is loaded, errors are ignored
			try {
				PortalCache.getCache("gtx-profiler-init-cache-region");
			} catch (PortalCacheException e) {
			}

			// The include returns after the JSP output, so nothing of the profiler page or its
			// closing tags is written for the cache view.
			writer.println("<span style=\"color: red\">The cache view is currently provided AS IS without any warranty or support.</span>");

			ServletContext ctx = getServletContext();
			RequestDispatcher dispatcher = ctx.getRequestDispatcher("/cache/JCSAdmin.jsp");

			dispatcher.include(request, response);
			return;
		}

		String selectUnit = request.getParameter("unit");

		// Unit, times type and percent line follow one pattern: store the choice in the session,
		// creating one if needed, and update the thread-local so the rest of this render uses the
		// new value at once.
		if (selectUnit != null && !"".equals(selectUnit)) {
			if (session == null) {
				session = request.getSession(true);
				sessionHolder.set(session);
			}
			session.setAttribute(UNIT_SESSION_ATTRIBUTE, selectUnit);
		}
		String timesType = request.getParameter("timestype");

		if ("inclusive".equals(timesType)) {
			if (session == null) {
				session = request.getSession(true);
				sessionHolder.set(session);
			}
			session.setAttribute(TIMES_TYPE, new Integer(TIMES_TYPE_INCLUSIVE));
		} else if ("exclusive".equals(timesType)) {
			if (session == null) {
				session = request.getSession(true);
				sessionHolder.set(session);
			}
			session.setAttribute(TIMES_TYPE, new Integer(TIMES_TYPE_EXCLUSIVE));
		}
		String selectPercentLine = request.getParameter("percentLine");

		if (selectPercentLine != null && !"".equals(selectPercentLine)) {
			if (session == null) {
				session = request.getSession(true);
				sessionHolder.set(session);
			}
			// A non-numeric percentLine makes the Integer constructor throw NumberFormatException
			// before anything else is rendered.
			session.setAttribute(PERCENT_LINE_SESSION_ATTRIBUTE, new Integer(selectPercentLine));
        }

		if ("advanced".equals(view)) {
			writer.println("<span style=\"color: red\">The advanced profiler is currently provided AS IS without any warranty or support.</span>");
			// In caller mode a rootKey parameter is stored first and then read back from the
			// session, so the heading also shows a root chosen on an earlier request.
			if ("tree".equals(display) && isShowCaller()) {
				String requestRootKey = request.getParameter("rootKey");

				if (requestRootKey != null) {
					request.getSession().setAttribute("rootKey", requestRootKey);
				}
				requestRootKey = (String) request.getSession().getAttribute("rootKey");
				writer.write("<h2>Caller tree for <i>\"" + (requestRootKey == null ? null : StringUtils.escapeXML(requestRootKey)) + "\"</i> | ");
				printHeadURL(writer, "Back to flat", "profiler?display=flat&amp;" + getAdvancedUrlParameter(showAdvanced), true);
				writer.write("</h2>");
			} else {
				writer.println("<h2>invocation statistics (");
				if ("flat".equals(display)) {
					writer.write("Flat");
				} else if ("tree".equals(display)) {
					writer.write("Tree | ");
					printHeadURL(writer, "Back to flat", "profiler?display=flat&amp;" + getAdvancedUrlParameter(showAdvanced), true);
				}
				writer.println(")</h2>");
			}
			writer.println("<a href=\"?cmd=snapshot\">Save Snapshot</a> - <a href=\"#\" onclick=\"var l = document.getElementById('snapshot_load'); l.style.display = 'block'; return false; \">Load Snapshot</a><br/><br/>");
			writeLoadSnapshot(writer);
		} else if ("recordfilter".equals(view)) {
			writer.println("<h2>Profiler Settings</h2>");
		} else if ("status".equals(view)) {
			printStats(writer, request, view);
		}

		// Form with empty unit and percentLine fields. Submitting it unchanged alters nothing,
		// because the checks above ignore empty values.
		writer.println("<form method=\"GET\" name=\"jschangeform\">");
		writer.println("<input type=\"hidden\" name=\"view\" value=\""+(showAdvanced ? "advanced" : "basic")+"\" />");
		writer.println("<input type=\"hidden\" name=\"unit\" value=\"\" />");
		writer.println("<input type=\"hidden\" name=\"percentLine\" value=\"\" />");
		writer.println("</form>");

		if ("recordfilter".equals(view)) {
			printProfilerSettings(writer, request);
			printProfilerMarkSelector(writer, request, true);
		} else if ("displayfilter".equals(view)) {
			printProfilerMarkSelector(writer, request, false);
		} else if ("basic".equals(view) || "advanced".equals(view)) {
			// The tree view serves both basic and advanced pages, each with its own filter; a flat
			// advanced page gets the region table and a flat basic page the template view.
			if ("tree".equals(display)) {
				printTree(writer, request, selectedLimit, showAdvanced, showAdvanced ? getCurrentDisplayFilter() : basicViewFilter);
			} else if (showAdvanced) {
				printRegions(writer, request, selectedLimit, showAdvanced, showAdvanced ? getCurrentDisplayFilter() : basicViewFilter);
			} else {
				printBasicView(writer, request, selectedLimit, showAdvanced, basicViewFilter);
			}
		}
		writer.println("<br/>");
		// Reset after the page is written so a pooled thread does not carry this session into a
		// later request.
		sessionHolder.set(null);
		writer.println("</body></html>");
	}

	private File getProfilerConfigurationFile() {
		// File behind the "custom" settings option, located in the portal configuration folder.
		return new File(PortalConfigurationHelper.getConfigurationPath(), "profiler.properties");
	}

	private File getRecordFolder() {
		// Record files must live directly in the JVM temp folder; doPost rejects paths that
		// resolve elsewhere.
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Builds flat statistics with the given filter, prints the summary and renders
	 * profiler_basicview.vm. The template gets this servlet as "provider" so it can call the
	 * public analysis methods with "stats".
	 */
	private void printBasicView(PrintWriter writer, HttpServletRequest request, int selectedLimit, boolean advanced, List filterMarks) {
		printJSIncludes(writer);

		List recordings = RuntimeProfiler.getRecordedInvocationInformations();
		InvocationStats stats = getElements(recordings, filterMarks);

		printBasicSummary(writer, stats);
		Map ctx = new HashMap();

		ctx.put("provider", this);
		ctx.put("stats", stats);
		// The template needs a reference sum, because getSummary divides the time into categories
		// of its total; with no recording of the reference key, a hint with a start link is shown
		// instead.
		if (stats != null && stats.getReference() != null) {
			VelocityContext context = new VelocityContext(ctx);

			try {
				InputStreamReader template = new InputStreamReader(ProfilerServlet.class.getResourceAsStream("profiler_basicview.vm"), "UTF-8");

				Velocity.evaluate(context, writer, "profiler", template);
				template.close();
			} catch (Exception e) {
				throw new RuntimeException("Error while rendering template", e);
			}
		} else {
			writer.write("<div style=\"width: 500px; text-align: center; margin: auto; margin-top: 100px;\"><h2>No data available.</h2>" +
					"It seems you did not record anything yet. Start recording by clicking <a href=\"?cmd=start&amp;view="+request.getParameter("view")+"\">start</a> " +
					"or switch to another view in the topmenu.</div>");
			return;
		}
	}

	private void writeLoadSnapshot(PrintWriter writer) {
		// Hidden upload form posting multipart data, which doPost's multipart branch handles. The
		// "Load Snapshot" link's onclick makes it visible.
		writer.write("<div id=\"snapshot_load\" style=\"display: none; \"><form method=\"POST\" action=\"?cmd=snapshot\" enctype=\"multipart/form-data\">");
		writer.write("<input type=\"file\" name=\"snapshot\" /> <input type=\"submit\" value=\"Load\" />");
		writer.write("</form></div>");
	}

	/**
	 * With printURL false only the plain label is written; printCmds uses the same rule through
	 * buildURL to show the current menu entry as text.
	 */
	private void printHeadURL(PrintWriter writer, String label, String href, boolean printURL) {
		if (printURL) {
			writer.write("<a href=\"" + href + "\">");
		}
		writer.write(label);
		if (printURL) {
			writer.write("</a>");
		}
	}

	private String buildURL(String label, String href, boolean printURL) {
		String url = "";

		if (printURL) {
			url += "<a href=\"" + href + "\">";
		}
		url += label;
		if (printURL) {
			url += "</a>";
		}
		return url;
	}

	private String getAdvancedUrlParameter(boolean advanced) {
		if (advanced) {
			return "view=advanced";
		} else {
			return "view=basic";
		}
	}

	/**
	 * Collects labelled rows and raw memory numbers into the context of profiler_status.vm, which
	 * lays them out.
	 */
	private void printStats(PrintWriter writer, HttpServletRequest request, String view) {
		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long maxMemory = runtime.maxMemory();
		long usedMemory = totalMemory - freeMemory;
		Map ctx = new HashMap();
		List statusData = new Vector();
		String profilerEnabled = RuntimeProfiler.isEnabled() ? ("enabled (Timeout in: " + RuntimeProfiler.getRemainingTimeout() + "s) ") : "disabled";

		statusData.add(new StatusData("Profiler Status", profilerEnabled, "", RuntimeProfiler.isEnabled() ? "color:green" : "color:red"));
		if (getCurrentRecordFileEnabled()) {
			String recordFile = "";
			long fileLength = getCurrentRecordFileLength();

			// The download link is added only when the record file already has content; otherwise
			// only the name and size are shown.
			if (fileLength > 0) {
				recordFile += "<a href=\"?cmd=recordedfile\" title=\"Download file\">";
			}

			String filename = getCurrentRecordFile();

			filename = StringUtils.simpleStripHTML(filename);
			recordFile += filename;
			if (fileLength > 0) {
				recordFile += "</a>";
			}
			recordFile += " (";
			recordFile += formatFileLength(fileLength);
			recordFile += ")";
			statusData.add(new StatusData("writing to file", recordFile, "", ""));
		}

		// Estimates memory at 200 bytes per recorded invocation. For example 52,429 invocations
		// give 10,485,800 bytes, which bytesTo shows as about 10 MB.
		long invocationMemoryUsage = RuntimeProfiler.countRecorded() * 200L; // Estimated memory usage for each invocation
		String invocationMemoryHint = " (estimated " + bytesTo(invocationMemoryUsage, "MB", 2) + ")";

		statusData.add(new StatusData("Recorded Invocations", String.valueOf(RuntimeProfiler.countRecorded()) + invocationMemoryHint, "", ""));
		statusData.add(new StatusData("Running Invocations", String.valueOf(RuntimeProfiler.countRunning()), "", ""));
		statusData.add(new StatusData("Free Memory", bytesTo(freeMemory, "MB", 2), "", ""));
		statusData.add(new StatusData("Used Memory", bytesTo(usedMemory, "MB", 2), "", ""));
		statusData.add(new StatusData("Total Memory", bytesTo(totalMemory, "MB", 2), "", ""));
		statusData.add(new StatusData("Max Memory", bytesTo(maxMemory, "MB", 2), "", ""));

		int sessions = RuntimeProfiler.getSessionCount();
		statusData.add(new StatusData("Active Sessions", String.valueOf(sessions), "", ""));
		if (sessions > 0) {
			// Divides used heap by the active session count and only when there is at least one
			// session. For example 512 MB used over 4 sessions shows 131,072 KB.
			statusData.add(new StatusData("Memory/Session<br/>(Estimated)", bytesTo((double) usedMemory / sessions, "KB", 2), "", ""));
		}

		statusData.add(new StatusData("Number of Processors", String.valueOf(Runtime.getRuntime().availableProcessors()), "", ""));
		statusData.add(new StatusData("Portal Server", VersionProvider.getVersion().getInfo().replaceAll("®", "&reg;"), "", ""));
		ctx.put("data", statusData);

		ctx.put("runtime", runtime);
		ctx.put("totalMemory", new Long(totalMemory));
		ctx.put("freeMemory", new Long(freeMemory));
		// Heap the JVM may still allocate: the difference between the maximum and the currently
		// allocated heap.
		ctx.put("unallocatedMemory", new Long(maxMemory - totalMemory));
		ctx.put("maxMemory", new Long(maxMemory));
		ctx.put("usedMemory", new Long(usedMemory));
		VelocityContext context = new VelocityContext(ctx);

		try {
			InputStreamReader template = new InputStreamReader(ProfilerServlet.class.getResourceAsStream("profiler_status.vm"), "UTF-8");

			Velocity.evaluate(context, writer, "profiler", template);
			template.close();
		} catch (Exception e) {
			throw new RuntimeException("Error while rendering template", e);
		}
	}

	public String jsDuration(long time) {
		// Returns the converted number without digit grouping, for use inside scripts;
		// formatDuration applies locale grouping for display.
		return Long.toString(convertDuration(time));
	}

	public String formatDuration(long time) {
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		long convtime = convertDuration(time);

		return intFormat.format(convtime);
	}

	/**
	 * Recorded values are nanoseconds or milliseconds, depending on
	 * RuntimeProfiler.isCurrentTimeInNanos, and are converted to the session unit by truncating
	 * integer division. With nanos, 2,500,000 becomes 2 in "ms" and 0 in "s"; an unknown unit
	 * yields -1.
	 */
	private long convertDuration(long time) {
		long convtime;
		String unit = getCurrentUnit();

		if (UNIT_NS.equals(unit)) {
			if (RuntimeProfiler.isCurrentTimeInNanos()) {
				convtime = time;
			} else {
				convtime = time * 1000000l;
			}
		} else if (UNIT_MS.equals(unit)) {
			if (RuntimeProfiler.isCurrentTimeInNanos()) {
				convtime = time / 1000000l;
			} else {
				convtime = time;
			}
		} else if (UNIT_S.equals(unit)) {
			if (RuntimeProfiler.isCurrentTimeInNanos()) {
				convtime = time / 1000000000l;
			} else {
				convtime = time / 1000l;
			}
		} else {
			convtime = -1;
		}
		return convtime;
	}

	/**
	 * Prints the flat table grouped by region: each group gets a headline followed by its rows,
	 * which are buffered in buf until the region changes.
	 */
	private void printRegions(PrintWriter writer, HttpServletRequest request, int selectedLimit, boolean advanced, Collection filterMarks) throws UnsupportedEncodingException {
		List recordings = RuntimeProfiler.getRecordedInvocationInformations();
		InvocationStats stats = getElements(recordings, filterMarks);

		writer.println("The flat invocation view gives you a short overview of request lifecycle, as well as a detailed lateral view on different regions.<br/>" +
				"The statistics of the regions are to be understood lateral, meaning they might contain the statistics of other regions.<br/>" +
				"Some regions list different types of elements, e.g. portlets as well as portlet classes.");
		writer.println("<br/><br/>");

		writer.println("<table width=\"100%\" border=1 cellpadding=2 cellspacing=0 gtxview=\"" + (advanced ? "advanced" : "basic") + "\">");
		
		int timesType = getCurrentTimesType();
		
		// times type selection
		writer.println("<tr><td colspan='2' style='text-align:center'>");
		writer.println("<form method='GET' name='selecttimestype'><input type='radio' name='timestype' value='inclusive' onchange='form.submit();' " + (timesType == TIMES_TYPE_INCLUSIVE ? "checked='checked'" : "") + ">inclusive&nbsp;" +
				"<input type='radio' name='timestype' value='exclusive' onchange='form.submit();' " + (timesType == TIMES_TYPE_EXCLUSIVE ? "checked='checked'" : "") + ">exclusive");
		writer.println("<input type='hidden' name='view' value='"+(advanced ? "advanced" : "basic")+"' />");
		writer.println("</form>");
		    // limit filter
		writer.println("</td><form method='GET' name='selectfilter'><td>");
		writer.println("<input type='hidden' name='view' value='"+(advanced ? "advanced" : "basic")+"' />");
		String label = "View Limit";
		writer.println("<select name='limit' onChange=\"document.selectfilter.submit();\"><option value='-1'>"+ label + "</option>");
		printViewLimitOptions(writer, selectedLimit, label + ": ");

		writer.println("</select>");
		writer.println("</td></form><td colspan='6'>&nbsp;</td></tr>");

		// Without a reference sum every share becomes 0, so no row passes a positive limit.
		double referenceDuration = stats.getReference() != null ? stats.getReference().getTotalDuration() : 0;
		NumberFormat format = NumberFormat.getPercentInstance();

		format.setMinimumFractionDigits(1);
		String lastRegion = null;
		long lastRegionTotalDuration = 0L;
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		StringBuffer buf = new StringBuffer();

		for (Iterator iter = stats.getValues().iterator(); iter.hasNext();) {
			InvocationSum sum = (InvocationSum) iter.next();
			// The share is always computed from the inclusive total, even when exclusive figures
			// are shown, because the swap to the exclusive twin happens further down.
			double perc = (referenceDuration > 0 ? sum.getTotalDuration() / referenceDuration : 0);

            // For example, with limit 5 a sum of 30 against a reference of 1000 is 3% and is
            // skipped. Skipped rows never reach the region check, so a region whose rows are all
            // filtered gets no headline.
            if ((perc * 100) < selectedLimit) {
                continue;
            }

			// Colour runs from green to red with the share: red is 255 times the share and green
			// is 255 times the rest. At 0.25 the values are 63 and 191, written as hex digits and
			// followed by a zero blue part.
			String percColor = StringUtils.pad(Integer.toHexString((int) (255.0 * perc)), "0", 2, 1) + StringUtils.pad(Integer.toHexString((int) (255.0 * (1.0 - perc))), "0", 2, 1) + "00";
			String region = sum.getElement();

			region = StringUtils.collapseString(region);
			// A region is the element key cut at its first "." or "/" after
			// StringUtils.collapseString; "DB.query_with_handle" becomes "DB". Grouping relies on
			// the sort order from getElements keeping keys of one prefix next to each other.
			region = region.replaceAll("[\\./].*$", "");
			if (!region.equals(lastRegion)) {
				if (lastRegion != null) {
					// Writes the headline of the finished region and then its buffered rows, so
					// the headline comes first even though the rows were built earlier.
					printHeadline(writer, lastRegion, null, 1);
					writer.write(buf.toString());
					buf.setLength(0);
					lastRegionTotalDuration = 0L;
				}
				lastRegion = region;
			}
			if (timesType == TIMES_TYPE_EXCLUSIVE) {
				// Later cells show the exclusive twin's figures; the label and key of that twin
				// are the same as those of the inclusive sum.
				sum = sum.getExclusive();
			}
			buf.append("<tr gtxkey=\""+StringUtils.escapeXML(sum.getElement())+"\"><td class=\"flatlabel\" onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\"><div class=\"flatlabel\"><a href=\"?display=tree&amp;showCaller=false&amp;")
				.append(getAdvancedUrlParameter(advanced))
				.append("&amp;rootKey=")
				.append(StringUtils.encodeURL(sum.getElement(), "UTF-8"))
				.append("\" title=\"").append(StringUtils.encodeWithEntities(sum.getElement()).replaceAll("\"", "&quot;")).append("\">").append(getLabel(sum)).append("</a></div>");
			buf.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getTotalDuration()))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\" style=\"color:#")
			.append(percColor).append("\">")
			.append(format.format(perc))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getAverageDuration()))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getMinDuration()))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getMaxDuration()))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getStdDeviation()))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(formatDuration(sum.getPercentLine(getCurrentPercentLine())))
			.append("</td><td align=right onmouseout=\"unselectDepth(this, 0)\" onmouseover=\"selectDepth(this, 0)\">")
			.append(intFormat.format(sum.getInvocationCount()))
			.append("</td></tr>");
			lastRegionTotalDuration += sum.getTotalDuration();
		}
		// The last region is never followed by a change of region, so it is flushed here.
		if (lastRegion != null) {
			printHeadline(writer, lastRegion, null, 1);
			writer.write(buf.toString());
		}

		writer.println("</table>");
	}

	/**
	 * Appends an object literal holding the raw time for sizing and the formatted time as its
	 * label, both in the current unit.
	 */
	private StringBuffer printJSMap(StringBuffer js, String name, long time) {
		js.append("{ name: '").append(name).append("', time: ").append(time).append(", label: '").append(formatDuration(time)).append("'}");
		return js;
	}

	/**
	 * Fills profiler_summary.vm with the reference sum's figures formatted in the current unit.
	 * The percent line here is always 90, whatever the session holds; nothing is written without a
	 * reference sum.
	 */
	private void printBasicSummary(PrintWriter writer, InvocationStats stats) {
		if (stats.getReference() != null) {
			int requestCount = stats.getReference().getInvocationCount();
			long totalTime = stats.getReference().getTotalDuration();
			long avgTime = stats.getReference().getAverageDuration();
			long percentTime = stats.getReference().getPercentLine(90);
			long maxTime = stats.getReference().getMaxDuration();
			long minTime = stats.getReference().getMinDuration();
			Map ctx = new HashMap();

			ctx.put("totalTime", formatDuration(totalTime) + " " + getCurrentUnit());
			ctx.put("minTime", formatDuration(minTime) + " " + getCurrentUnit());
			ctx.put("maxTime", formatDuration(maxTime) + " " + getCurrentUnit());
			ctx.put("avgTime", formatDuration(avgTime) + " " + getCurrentUnit());
			ctx.put("percentTime", formatDuration(percentTime) + " " + getCurrentUnit());
			ctx.put("requestCount", String.valueOf(requestCount));
			VelocityContext context = new VelocityContext(ctx);

			try {
				InputStreamReader template = new InputStreamReader(ProfilerServlet.class.getResourceAsStream("profiler_summary.vm"), "UTF-8");

				Velocity.evaluate(context, writer, "profiler", template);
				template.close();
			} catch (Exception e) {
				throw new RuntimeException("Error while rendering template", e);
			}
		}
	}

	/**
	 * Renders the tree page: controls for times type, open-to and view limit, then the rows from
	 * printSumNew for the chosen root key and path.
	 */
	private void printTree(PrintWriter writer, HttpServletRequest request, int selectedLimit, boolean advanced, Collection filterMarks) throws UnsupportedEncodingException {
		Collection recordings = RuntimeProfiler.getRecordedInvocationInformations();

		// Check the root element for the tree's root.
		String requestRootKey = request.getParameter("rootKey");

		// Parameters are copied into the session first and then read back from it, so a root
		// chosen once stays in effect on later plain requests.
		if (requestRootKey != null) {
			request.getSession().setAttribute("rootKey", requestRootKey);
		}

		String requestRootPath = request.getParameter("rootPath");

		if (requestRootPath != null) {
			request.getSession().setAttribute("rootPath", requestRootPath);
		}

		HttpSession session = request.getSession(false);
		String rootKey = requestRootKey;
		String rootPath = requestRootPath;

		// The getSession() calls above may have just created the session, in which case this reads
		// back the values that were just stored.
		if (session != null) {
			rootKey = (String) request.getSession().getAttribute("rootKey");
			rootPath = (String) request.getSession().getAttribute("rootPath");
		}
		if (rootKey == null) {
			// With no root chosen, the tree starts at the same reference key that getElements uses
			// for percentages.
			rootKey = "Elbedor";
		}

		if (isShowCaller()) {
			writer.println("The Caller Tree gives you a hierarchical view of the methods that invoked \"" + StringUtils.escapeXML(rootKey) + "\".<br/>" +
					"The statistics for each subnode of the tree only include number of invocations and<br/> " +
					"time spent inside \"" + StringUtils.escapeXML(rootKey) + "\" when being called from the method denoted in the subnode.");
		} else {
			writer.println("The tree invocation view gives you a hierarchical view to the invocation statistic.<br/>" +
					"The root can be changed by selected any invocation item in the tree or flat view. <br/>" +
					"By doing this one can also cummulate equivalent items from different hierarchical positions.<br/>" +
					"The depth of the tree can be changed by adding a maxdepth parameter to the url, default is <i>maxdepth=25</i>.<br/>" +
					"The trimming of long elements can be disabled by adding the parameter <i>notrim=true</i> to the url, default is false.");
		}
		// -1, also used for missing or invalid input, turns off opening nodes by share.
		int openToPercent = ObjectTransformer.getInt(request.getParameter("opento"), -1);

		writer.println("<br/><br/>");
		writer.println("<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\" style=\"width: 100%\" gtxview=\"" + (advanced ? "advanced" : "basic") + "\" gtxrootkey=\"" + StringUtils.escapeXML(rootKey) + "\">");
		
		// prepare table width
		writer.print("<tr style=\"visibility:hidden;\">");
		// A hidden row of fixed-width cells sets the width of every indent column, so indent cells
		// in later rows line up.
		for(int i = 0; i<TREE_FIRSTCOL_SPAN; i++) {
			writer.print("<td width=\""+TREE_FIRSTCOL_INDENT_WIDTH+"\" style=\"border: none;\">&nbsp;</td>");
		}
		writer.print("</tr>");
		int timesType = getCurrentTimesType();
		//select times type
		writer.print("<tr><td colspan=\""+(TREE_FIRSTCOL_SPAN+1)+"\" style='text-align:center'>");
		writer.println("<form method='GET' name='selecttimestype'><input type='radio' name='timestype' value='inclusive' onchange='form.submit();' " + (timesType == TIMES_TYPE_INCLUSIVE ? "checked='checked'" : "") + ">inclusive&nbsp;" +
				"<input type='radio' name='timestype' value='exclusive' onchange='form.submit();' " + (timesType == TIMES_TYPE_EXCLUSIVE ? "checked='checked'" : "") + ">exclusive");
		writer.println("<input type='hidden' name='view' value='"+ (advanced ? "advanced" : "basic") + "' />");
		writer.println("<input type='hidden' name='opento' value='"+ openToPercent +"'/>");
		writer.println("</form>");
		writer.print("</td>");
		// view limit selection
		writer.print("<td>");
		writer.print("<form method=\"GET\" name=\"gtxlimit\">");
		writer.println("<input type=\"hidden\" name=\"view\" value=\""+(advanced ? "advanced" : "basic")+"\" />");
		writer.print("<input type=\"hidden\" name=\"display\" value=\"tree\" />");
		writer.print("<input type=\"hidden\" name=\"rootKey\" value=\"" + StringUtils.escapeXML(rootKey) + "\" />");
		writer.print("<input type=\"hidden\" name=\"rootPath\" value=\"" + (rootPath == null ? "" : StringUtils.escapeXML(rootPath)) + "\" />");
		String label = "Open to";
		writer.print("<select name=\"opento\" style=\"width:15em;\" onchange=\"document.gtxlimit.submit();\">");
		writer.print("<option value=\"-1\">" + label + " ...</option>");
		label += ": ";
		// Offers 90% down to 10% in steps of 10; the hidden opento field of the times-type form
		// keeps the current choice when that form is submitted.
		for(int i = 90; i > 0; i-=10) {
			writer.print("<option value=\"" + i +"\"" + (openToPercent == i ? " selected=\"selected\"" : "") + ">" + label + i + "%</option>");
		}
		writer.print("</select>");
		writer.print("<br/>");
		label = "View Limit";
		writer.print("<select name=\"limit\" style=\"width:15em;\" onchange=\"document.gtxlimit.submit();\"><option value=\"\">"+ label + " ...</option>");
		label += ": ";
		printViewLimitOptions(writer, selectedLimit, label);
		writer.print("</select>");
		writer.print("</td>");
		writer.print("</tr>");
		printHeadline(writer, "tree", null, TREE_FIRSTCOL_SPAN);
		// Callers instead of callees are collected when the session's show-caller flag is set;
		// null means no recording has the root key, and then only the header rows appear.
		InvocationSum root = getTree(recordings, rootKey, filterMarks, isShowCaller());

		// Check the root element for any path.
		if (root != null) {
			if (rootPath != null) {
				List rootPathList = transformRootPathToList(rootPath);

				// Element 0 of the path is the root key itself, so navigation starts at element 1.
				root = getNodeByPath(root, rootPathList.subList(1, rootPathList.size()));
			}
			if (root.getMother() != null) {
				// link to the parent node
				writer.println("<tr><td><a href=\"?"+getAdvancedUrlParameter(advanced) + "&amp;rootPath=" + StringUtils.encodeURL(getPathStringByNode(root.getMother()), "UTF-8") + "\">up</a></td></tr>");
			}
			// Opens five levels by default; a maxdepth that does not parse is logged and the
			// default is kept.
			int maxDepth = 5;

			if (request.getParameter("maxdepth") != null) {
				try {
					maxDepth = Integer.parseInt(request.getParameter("maxdepth"));
				} catch (Exception e) {
					log("Error while parsing maxDepth.", e);
				}
			}

			// The displayed node's own total is the reference, so that node always shows 100% and
			// its descendants show shares of it.
			printSumNew(root, writer, 0, root.getTotalDuration(), maxDepth, !"true".equals(request.getParameter("notrim")),rootKey, openToPercent, selectedLimit, advanced, timesType);
		}
		writer.print("<tr></tr>");
		writer.println("</table>");
	}

	private void printViewLimitOptions(PrintWriter writer, int selectedLimit, String label) {
		// The step is 1 below 10 and 10 from there on, giving the options 0 to 9, then 10, 20 and
		// up to 90.
		for(int i = 0; i < 100; i+=(i<10?1:10)) {
			writer.print("<option value=\"" + i +"\"" + (selectedLimit == i ? " selected=\"selected\"" : "") + ">" + label + i + "%</option>");
		}
	}

	/**
	 * Follows the path one child key at a time. If a key is missing it stops at the deepest node
	 * found, so a stale path shows the nearest existing ancestor; an empty path returns the node
	 * itself.
	 */
	private InvocationSum getNodeByPath(InvocationSum node, List path) {
		if ((node != null) && (path.size() > 0)) {
			List subpath = path.subList(1, path.size());
			InvocationSum subnode = node.getChildByKey(path.get(0).toString());

			if (subnode != null) {
				return getNodeByPath(subnode, subpath);
			} else {
				return node;
			}
		} else {
			return node;
		}
	}

	private String getPathStringByNode(InvocationSum node) {
		Collection pathList = getPathByNode(node);

		return transformListToRootPath(pathList);
	}

	/**
	 * Collects element keys from the node up through its mother links, inserting each at the
	 * front, so the list runs from root to node, ready for transformListToRootPath.
	 */
	private Collection getPathByNode(InvocationSum node) {
		List path = new ArrayList();

		while (node != null) {
			path.add(0, node.getElement());
			node = node.getMother();
		}
		return path;
	}

	/**
	 * Loaded in init and used in three ways: labels keyed by element name, region descriptions
	 * under "sections.descr.", and settings names under "settings.".
	 */
	private Properties readableElementNames = null;

	private String getFromPropertyFile(String key) {
		return readableElementNames.getProperty(key);
	}

	/**
	 * Uses the readable name from the properties, or the raw element name. An instance key is
	 * appended after " -- " except for lifecycle elements, whose rows already differ by key.
	 */
	private String getLabel(InvocationSum sum) {
		String readableName = getFromPropertyFile(sum.getElementName());

		if (readableName == null) {
			readableName = sum.getElementName();
		}
		if ((sum.getInstanceKey() != null) && !isLifeCycle(sum.getElementName())) {
			readableName = readableName + " -- " + sum.getInstanceKey();
		}
		return readableName;
	}

	/**
	 * Writes one tree row for the sum and, when the node is open, recurses into its children with
	 * the same reference duration, so every share in the tree uses one base.
	 */
	private void printSumNew(InvocationSum sum, PrintWriter writer, int depth, double referenceDuration, int maxDepth, boolean cutLabels, String rootKey, int openToPercent, int selectedLimit, boolean advanced, int timesType) throws UnsupportedEncodingException {
		double perc = (referenceDuration > 0 ? sum.getTotalDuration() / referenceDuration : 0);
		String label = getLabel(sum);

		// A row below the limit becomes a 1-pixel spacer whose title still shows the label and
		// share; its children are not printed at all.
		if ((perc * 100) < selectedLimit) {
			writer.print("<tr gtxdepth=\"" + depth + "\" style=\"height:1px;background-color:#fff;\"><td style=\"font-size:1px;height:1px;\" colspan=\"" + (TREE_FIRSTCOL_SPAN + 8) + "\" title=\"" + label + ": " + (perc * 100) + "%\"></td></tr>");
			return;
		}
		writer.print("<tr gtxdepth=\"" + depth + "\" gtxkey=\"" + StringUtils.escapeXML(sum.getElement()) + "\" gtxrootpath=\"" + StringUtils.escapeXML(getPathStringByNode(sum)) + "\">");
		// One indent cell per level plus a label cell spanning the remaining columns keeps the
		// column count equal on every row.
		for (int i = 0; i < depth; i++) {
			writer.print("<td width=\"" + TREE_FIRSTCOL_INDENT_WIDTH + "\" class=\"depthspace depthspace" + i + "\">&nbsp;</td>");
		}

		// A node opens when it is above the depth limit or its share exceeds the open-to value.
		// With a limit of 5 and open-to 30, a node at depth 7 with 45% opens and one with 20%
		// stays closed.
		boolean isOpen = (depth < maxDepth) || ((openToPercent > -1) && ((perc * 100) > openToPercent));

		writer.print("<td class=\"profilelabel depth depth" + depth + "\" colspan=\"" + (TREE_FIRSTCOL_SPAN-depth) + "\" onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">");
		writer.print("<div class=\"profilelabel\">");
		if (sum.getChildSums().size() > 0) {
			String img = isOpen ? "minus" : "plus";
			String cssclass = isOpen ? "open" : "closed";

			// The toggle appears only for nodes with children. Root key and path are escaped with
			// escapeJS because they are embedded in single-quoted script arguments.
			writer.print("<a href=\"#\" onclick=\"return gtxToggleFlapping(this, '" + escapeJS(rootKey) + "', '" + escapeJS(getPathStringByNode(sum)) + "', " + depth + ", '" + (advanced ? "advanced" : "basic") + "', 1)\" class=\"" + cssclass + "\"><img src=\"script/" + img + "3_only_small.gif\" width=\"9px\" height=\"9px\" border=\"0px\"></a>&nbsp;&nbsp;");
		}

		String percColor = StringUtils.pad(Integer.toHexString((int) (255.0 * perc)), "0", 2, 1) + StringUtils.pad(Integer.toHexString((int) (255.0 * (1.0 - perc))), "0", 2, 1) + "00";
		NumberFormat format = NumberFormat.getPercentInstance();

		format.setMinimumFractionDigits(1);
		NumberFormat intFormat = NumberFormat.getIntegerInstance();

		int cut = 120 - depth * 3;

		if (cut <= 0) {
			cut = 0;
		}
		if ((label.length() > cut) && cutLabels) {
		}
		// The share stays inclusive, while the figure cells come from the exclusive twin when that
		// times type is selected.
		InvocationSum shownSum = timesType == TIMES_TYPE_EXCLUSIVE ? sum.getExclusive() : sum;

		label = "<a href=\"?" + getAdvancedUrlParameter(advanced) + "&amp;rootPath=" + StringUtils.encodeURL(getPathStringByNode(sum), "UTF-8") + "\" title=\"" + StringUtils.encodeWithEntities(sum.getElement()).replaceAll("\"", "&quot;") + "\">" + label + "</a>";
		writer.print(label);
		writer.print("</div>");
		writer.println(
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" +
				formatDuration(shownSum.getTotalDuration()) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\" style=\"color:#" + percColor + "\">" + format.format(perc) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + formatDuration(shownSum.getAverageDuration()) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + formatDuration(shownSum.getMinDuration()) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + formatDuration(shownSum.getMaxDuration()) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + formatDuration(shownSum.getStdDeviation()) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + formatDuration(shownSum.getPercentLine(getCurrentPercentLine())) +
				"</td><td align=right onmouseout=\"unselectDepth(this, " + depth + ")\" onmouseover=\"selectDepth(this," + depth+")\">" + intFormat.format(shownSum.getInvocationCount()) + "</td>");
		writer.print("</tr>");
		if (isOpen) {
			Collection children = sum.getChildSums();

			for (Iterator iter = children.iterator(); iter.hasNext();) {
				InvocationSum child = (InvocationSum) iter.next();

				printSumNew(child, writer, depth + 1, referenceDuration, maxDepth, cutLabels, rootKey, openToPercent, selectedLimit, advanced, timesType);
			}
		}
	}

	/**
	 * Writes the older tree layout: spacer images for indentation, labels cut to 120 minus 3 per
	 * level characters with "...", so depth 10 allows 90, and a "..." row where the depth limit
	 * stops recursion.
	 */
	private void printSum(InvocationSum sum, PrintWriter writer, int depth, double referenceDuration, int maxDepth, boolean cutLabels, boolean advanced) throws UnsupportedEncodingException {
		writer.print("<tr><td><nobr>");
		for (int i = 0; i < depth; i++) {
			writer.print("<img src=\"../static/images/blank.gif\" width=\"18px\" height=\"1px\">");
		}

		double perc = (referenceDuration > 0 ? sum.getTotalDuration() / referenceDuration : 0);
		String percColor = StringUtils.pad(Integer.toHexString((int) (255.0 * perc)), "0", 2, 1) + StringUtils.pad(Integer.toHexString((int) (255.0 * (1.0 - perc))), "0", 2, 1) + "00";
		NumberFormat format = NumberFormat.getPercentInstance();

		format.setMinimumFractionDigits(1);
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		String label = getLabel(sum);
		int cut = 120 - depth * 3;

		if (cut <= 0) {
			cut = 0;
		}
		if ((label.length() > cut) && cutLabels) {
			label = label.substring(0, cut) + "...";
		}
		label = "<a href=\"?" + getAdvancedUrlParameter(advanced) + "&amp;rootPath=" + StringUtils.encodeURL(getPathStringByNode(sum), "UTF-8") + "\" title=\"" + StringUtils.encodeWithEntities(sum.getElement()).replaceAll("\"", "&quot;") + "\">" + label + "</a>";
		writer.print(label + "</nobr>");
		writer.println("</td><td align=right>" + formatDuration(sum.getTotalDuration()) + "</td><td align=right style=\"color:#" + percColor + "\">" + format.format(perc) + "</td><td align=right>" + formatDuration(sum.getAverageDuration()) + "</td><td align=right>" + formatDuration(sum.getMinDuration()) + "</td><td align=right>" + formatDuration(sum.getMaxDuration()) + "</td><td align=right>" + formatDuration(sum.getStdDeviation()) + "</td><td align=right>" + formatDuration(sum.getPercentLine(getCurrentPercentLine())) + "</td><td align=right>" + intFormat.format(sum.getInvocationCount()) + "</td></tr>");
		writer.print("</tr>");
		if (depth < maxDepth) {
			Collection children = sum.getChildSums();

			for (Iterator iter = children.iterator(); iter.hasNext();) {
				InvocationSum child = (InvocationSum) iter.next();

				printSum(child, writer, depth + 1, referenceDuration, maxDepth, cutLabels, advanced);
			}
		} else {
			writer.println("<tr><td>...</td><tr>");
		}
	}

	/**
	 * Groups recordings into one sum per element key, then sorts them with lifecycle keys first.
	 * The reference is the sum of the reference key, which the share columns divide by.
	 */
	private InvocationStats getElements(List recordingsList, Collection filterMarks) {
		Map invocationSums = new LinkedHashMap();
		InvocationSum reference = null;
		int size = recordingsList.size();

		for (int i = 0; i < size; i++) {
			InvocationInformation info = (InvocationInformation) recordingsList.get(i);
			InvocationSum sum = null;
			String key = getElementKey(info, false);

			// Lifecycle recordings that carry an instance key get no flat key and are left out.
			if (key == null) {
				continue;
			} else if (invocationSums.containsKey(key)) {
				sum = (InvocationSum) invocationSums.get(key);
			} else {
				sum = new InvocationSum(key, info.getElement(), info.getInstanceKey());

				// Filtering compares the element name, not the key with its instance part. Sums of
				// filtered-out elements still receive this invocation but are never stored, so
				// they vanish; the reference key always passes.
				if ((filterMarks == null) || (filterMarks.contains(info.getElement())) || ("Elbedor".equals(key))) {
					invocationSums.put(key, sum);
				}
			}
			sum.addInvocation(info);
			if ((reference == null) && ("Elbedor".equals(key))) {
				reference = sum;
			}
		}
		List values = new Vector(invocationSums.values());

		Collections.sort(values);
		return new InvocationStats(values, reference);
	}

	/**
	 * Seeds the tree with every recording whose full key, instance included, equals the root. Each
	 * one maps to a list holding only itself, the root invocations it stands for.
	 */
	private InvocationSum getTree(Collection recordings, String root, Collection filterMarks, boolean showCaller) {
		Map nodes = new HashMap();

		for (Iterator iter = recordings.iterator(); iter.hasNext();) {
			InvocationInformation info = (InvocationInformation) iter.next();

			if (root.equals(getElementKey(info, true))) {
				nodes.put(info, Collections.singletonList(info));
			}
		}
		return buildRecursiveElements(recordings, nodes, root, filterMarks, showCaller);
	}

	/**
	 * An element is hidden when a filter is set and does not list it (the reference element
	 * excepted), or when showElementInTree rejects it.
	 */
	private boolean isHiddenByFilterInTree(InvocationInformation info, Collection filterMarks) {
		return (!"Elbedor".equals(info.getElement()) && (filterMarks != null) && !filterMarks.contains(info.getElement())) || !showElementInTree(info);
	}

	/**
	 * Hidden children are replaced by their own visible descendants, found recursively, so
	 * filtered levels disappear and lower calls move up. With A calling hidden B calling C, C
	 * becomes a child of A.
	 */
	private List getFilteredChildren(InvocationInformation info, Collection filterMarks) {
		List filteredChildren = new Vector();
		List children = info.getChildren();

		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			InvocationInformation child = (InvocationInformation) iterator.next();

			if (isHiddenByFilterInTree(child, filterMarks)) {
				filteredChildren.addAll(getFilteredChildren(child, filterMarks));
			} else {
				filteredChildren.add(child);
			}
		}

		return filteredChildren;
	}

	/**
	 * Climbs mother links past hidden invocations and returns at most one element, the nearest
	 * visible caller, or an empty list at the top.
	 */
	private List getFilteredParents(InvocationInformation info, Collection filterMarks) {
		List filteredParents = new Vector();
		InvocationInformation mother = info.getMother();

		if (mother != null) {
			if (isHiddenByFilterInTree(mother, filterMarks)) {
				filteredParents.addAll(getFilteredParents(mother, filterMarks));
			} else {
				filteredParents.add(mother);
			}
		}
		return filteredParents;
	}

	/**
	 * Builds one tree level. nodes maps each invocation at this level to the root invocations it
	 * represents. Subnodes are grouped by key in first-seen order, and each group recurses with
	 * its own map, so equal keys merge however they were reached.
	 */
	private InvocationSum buildRecursiveElements(Collection recordings, Map nodes, String key, Collection filterMarks, boolean showCaller) {
		if (nodes.size() < 1) {
			return null;
		}
		// All nodes passed in share one key, so name and instance key can come from any of them.
		InvocationInformation firstNode = (InvocationInformation) nodes.keySet().iterator().next();
		InvocationSum sum = new InvocationSum(key, firstNode.getElement(), firstNode.getInstanceKey());
		List subnodes = new Vector();
		Map subnodeGroups = new LinkedHashMap();

		for (Iterator iter = nodes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			InvocationInformation info = (InvocationInformation) entry.getKey();
			List infoParentElements = (List) entry.getValue();

			// In caller mode the node sums the root invocations, so a caller node shows the time
			// spent in the root when called through that caller; otherwise the node sums its own
			// invocations.
			if (showCaller) {
				for (Iterator iterator = infoParentElements.iterator(); iterator.hasNext();) {
					InvocationInformation parent = (InvocationInformation) iterator.next();

					sum.addInvocation(parent);
				}
			} else {
				sum.addInvocation(info);
			}
			subnodes = showCaller ? getFilteredParents(info, filterMarks) : getFilteredChildren(info, filterMarks);
			for (Iterator iterator = subnodes.iterator(); iterator.hasNext();) {
				InvocationInformation subnode = (InvocationInformation) iterator.next();

				String nodekey = getElementKey(subnode, true);

				if (nodekey == null) {
					continue;
				}

				Map groupedSubnodes = (Map) subnodeGroups.get(nodekey);

				if (groupedSubnodes == null) {
					groupedSubnodes = new LinkedHashMap();
					subnodeGroups.put(nodekey, groupedSubnodes);
				}

				List parentElements = (List) groupedSubnodes.get(subnode);

				if (parentElements == null) {
					parentElements = new Vector();
					groupedSubnodes.put(subnode, parentElements);
				}

				// A subnode reached from several nodes collects all their root lists. For example,
				// when the root runs twice from two calls of method M, M's group maps each call of
				// M to one root run, and M's sum adds both runs.
				parentElements.addAll(infoParentElements);
			}
		}
		for (Iterator iter = subnodeGroups.keySet().iterator(); iter.hasNext();) {
			String group = (String) iter.next();
			Map groupedSubnodes = (Map) subnodeGroups.get(group);
			// Groups are created only when a subnode is added, so the recursive call never gets an
			// empty map and never returns null here.
			InvocationSum groupSum = buildRecursiveElements(recordings, groupedSubnodes, group, filterMarks, showCaller);

			groupSum.setMother(sum);
			sum.addChildSum(groupSum);
		}
		return sum;
	}

	private static final boolean isLifeCycle(String element) {
		// Lifecycle elements are those whose name starts with the same literal that serves as the
		// reference key; a null name is never one.
		return (element != null) && element.startsWith("Elbedor");
	}

	private static final boolean showElementInTree(InvocationInformation information) {
		// Lifecycle invocations with an instance key appear in trees only when the session flag
		// for them is set; all other invocations are always shown.
		if (isLifeCycle(information.getElement())) {
			return (information.getInstanceKey() == null) || doShowLifecycleInstances();
		} else {
			return true;
		}
	}

	private static final boolean doShowLifecycleInstances() {
		HttpSession currentSession = getCurrentSession();

		if (currentSession == null) {
			return false;
		}
		return ObjectTransformer.getBoolean(currentSession.getAttribute(SHOW_LIFECYCLE_INSTANCE), false);
	}

	/**
	 * Builds the grouping key. With ignoreLifecycle false, as in the flat view, lifecycle
	 * invocations with an instance key return null and are dropped. Otherwise the instance key is
	 * appended, so element "X" with instance "p1" gives "X -- p1".
	 */
	private static final String getElementKey(InvocationInformation information, boolean ignoreLifecycle) {
		if ((!ignoreLifecycle) && isLifeCycle(information.getElement())) {
			if (information.getInstanceKey() != null) {
				return null;
			} else {
				return information.getElement();
			}
		} else {
			if (information.getInstanceKey() != null) {
				return information.getElement() + " -- " + information.getInstanceKey();
			} else {
				return information.getElement();
			}
		}
	}

	private void printHeadline(PrintWriter writer, String region, String additionalHeadline, int firstColSpan) {
		// Each headline also writes the script includes and the context menu markup, so a region
		// table repeats them once per region.
		printJSIncludes(writer);

		writer.println("<div style=\"display:none;\" class=\"contextMenu\" id=\"gtxProfilerMenu\">"
				+ "<ul>"
				+ "<li id=\"open5\">Open 5</li>"
				+ "<li id=\"showcaller\">Show Caller</li>"
				+ "</ul></div>");
		writer.println("<tr><td style=\"text-align:center\" colspan=\"" + firstColSpan + "\"><strong>element ");
		writer.print(region);
		if (additionalHeadline != null) {
			writer.print(additionalHeadline);
		}
		writer.print("</strong><br/>");
		// The region description comes from the "sections.descr.<region>" property.
		writer.print(getFromPropertyFile("sections.descr." + region));
		String unit = "<span class=\"unit\">" + getCurrentUnit() + "</span>";

		// Unit and percent line are wrapped in classed spans; the inline script written by
		// printJSIncludes calls replaceUnitHtml and replacePercentLineHtml.
		writer.print("</td><th>total (" + unit + ")</th>" + "<th>%</th>" + "<th>avg (" + unit + ")</th>" + "<th>min (" + unit + ")</th>" + "<th>max (" + unit + ")</th>" + "<th>std.dev (" + unit + ")</th>" + "<th><span class=\"percentline\">" + getCurrentPercentLine() + "</span>%-line (" + unit + ")</th>" + "<th>inv.</th></tr>");
	}

	private void printJSIncludes(PrintWriter writer) {
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/profiler.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/jquery-1.2.6.min.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"script/jquery.contextmenu.r2.packed.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/yui/yahoo-dom-event/yahoo-dom-event.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/yui/element/element-beta-min.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/yui/datasource/datasource-beta-min.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/yui/json/json-min.js\"></script>");
		writer.println("<script language=\"JavaScript\" src=\"/Profiler/script/yui/charts/charts-experimental-min.js\"></script>");
		writer.println("<script type=\"text/javascript\" src=\"/Profiler/script/yui/datatable/datatable-beta-min.js\"></script>");
		// Hands the session's unit and percent line to page scripts as globals before calling the
		// setup functions those scripts provide.
		writer.print("<script language=\"JavaScript\"><!--\n" + "var currentunit = \"" + getCurrentUnit() + "\";\n" + "replaceUnitHtml();\n" + "var currentpercentline = " + getCurrentPercentLine() + ";\n" + "replacePercentLineHtml();" + "gtxSetup();\n");
		writer.print("YAHOO.widget.Chart.SWFURL = \"/Profiler/script/yui/charts/assets/charts.swf\"; ");
		writer.print("//--></script>");
	}

	/**
	 * Fills profiler_commands.vm with recorder state, record file name and menu links; a menu
	 * entry is a link unless it is the page being shown.
	 */
	private void printCmds(PrintWriter writer, boolean showCache, String view, HttpServletRequest request, boolean showCommands, boolean showLogo) {
		Map ctx = new HashMap();

		ctx.put("running", RuntimeProfiler.isEnabled());
		ctx.put("writeToFile", getCurrentRecordFileEnabled());

		String filename = getCurrentRecordFile();

		filename = StringUtils.encodeWithEntities(filename);
		// Doubles each backslash so the name can sit inside a script string. A one-backslash regex
		// with a two-backslash replacement turns C:\tmp into C:\\tmp.
		filename = filename.replaceAll("\\\\", "\\\\\\\\");
		filename = filename.replaceAll("'", "'");
		ctx.put("filename", filename);
		ctx.put("refreshTimestamp", String.valueOf(System.currentTimeMillis()));
		ctx.put("showCommands", showCommands);
		ctx.put("showLogo", showLogo);
		ctx.put("view", request.getParameter("view"));
		ctx.put("display", request.getParameter("display"));

		// On the cache page every profiler entry is a link and the cache entry is plain text;
		// elsewhere only the current view's entry is plain text.
		ctx.put("jcsUrl", buildURL("Cache (JCS)", request.getContextPath() + request.getServletPath() + "/cache", !showCache));
		ctx.put("basicUrl", buildURL("Profiler Basic", request.getContextPath() + request.getServletPath() + "?view=basic&amp;display=flat", showCache || !"basic".equals(view)));
		ctx.put("advancedUrl", buildURL("Profiler Advanced (beta)", request.getContextPath() + request.getServletPath() + "?view=advanced&amp;display=flat", showCache || !"advanced".equals(view)));
		ctx.put("statusUrl", buildURL("Status", request.getContextPath() + request.getServletPath() + "?view=status", showCache || !"status".equals(view)));
		ctx.put("settingsUrl", buildURL("Profiler Settings", request.getContextPath() + request.getServletPath() + "?view=recordfilter", showCache || !"recordfilter".equals(view)));
		VelocityContext context = new VelocityContext(ctx);

		try {
			InputStreamReader template = new InputStreamReader(ProfilerServlet.class.getResourceAsStream("profiler_commands.vm"), "UTF-8");

			Velocity.evaluate(context, writer, "profiler", template);
			template.close();
		} catch (Exception e) {
			throw new RuntimeException("Error while rendering template", e);
		}
	}

	private void printHtmlHeaders(PrintWriter writer) {
		writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" + "<html><head>" + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/Profiler/styles/profiler.css\" />" + "<title>Elbedor Portal.Node&reg; Profiler</title>" + "</head>" + "<body>");
	}

	/**
	 * Flat result of getElements: the sorted sums plus the reference sum, which is null when no
	 * recording of the reference key exists.
	 */
	protected static class InvocationStats {

		private Collection values;
		private InvocationSum reference;

		public InvocationStats(Collection values, InvocationSum reference) {
			this.values = values;
			this.reference = reference;
		}

		public InvocationSum getReference() {
			return this.reference;
		}

		public Collection getValues() {
			return this.values;
		}

	}

	/**
	 * Running statistics for one group of invocations: count, total, extremes and sum of squares,
	 * plus the raw durations for percentiles. It also links children by key, links its mother in
	 * trees, and keeps an exclusive twin fed with exclusive counters.
	 */
	public static class InvocationSum implements Comparable {

		protected int invocationCount = 0;
		protected long totalDuration = 0;
		/**
		 * Extremes start at the opposite sentinels so the first duration sets both; a sum without
		 * durations reports these sentinels.
		 */
		protected long minDuration = Long.MAX_VALUE;
		protected long maxDuration = Long.MIN_VALUE;
		protected double sumSquares = 0;
		/**
		 * Children are keyed by element key in insertion order; adding a child with an existing
		 * key replaces the earlier one.
		 */
		protected Map childSums = new LinkedHashMap();
		protected InvocationSum mother;
		protected InvocationSum exclusive;
		protected String element;
		protected String elementName;
		protected Object instanceKey;
		/**
		 * One Long per addDuration or addSum call; getPercentLine sorts this list in place.
		 */
		protected List invocations = new ArrayList();
		protected boolean invocationsSorted = false;

		public Collection getChildSums() {
			return this.childSums.values();
		}

		public Object getInstanceKey() {
			return instanceKey;
		}

		public String getElementName() {
			return this.elementName;
		}

		public void setMother(InvocationSum sum) {
			this.mother = sum;
		}

		public InvocationSum getMother() {
			return this.mother;
		}

		public InvocationSum getChildByKey(String key) {
			return (InvocationSum) this.childSums.get(key);
		}

		public void addChildSum(InvocationSum child) {
			this.childSums.put(child.getElement(), child);
		}

		public InvocationSum(String element, String elementName, Object instanceKey) {
			this.element = element;
			this.elementName = elementName;
			this.instanceKey = instanceKey;
		}

		public String getElement() {
			return this.element;
		}

		public int getInvocationCount() {
			return this.invocationCount;
		}

		public long getTotalDuration() {
			return this.totalDuration;
		}

		public long getAverageDuration() {
			return (this.invocationCount == 0 ? 0 : this.totalDuration / this.invocationCount);
		}

		public long getMaxDuration() {
			return this.maxDuration;
		}

		public long getMinDuration() {
			return this.minDuration;
		}

		public long getStdDeviation() {
			// Sample standard deviation from the running sums, truncated to a long: square root of
			// (n times the sum of squares minus the total squared) over n times (n minus 1). For
			// 10, 20 and 30 this is (4200-3600)/6 = 100, so 10; fewer than two values give 0.
			if (this.invocationCount >= 2) {
				return (long) Math.sqrt((invocationCount * sumSquares - (double) totalDuration * totalDuration) / (invocationCount * (invocationCount - 1.0)));
			} else {
				return 0;
			}
		}

		/**
		 * Sorts the stored durations and takes the entry at index ceil((size - 1) / 100 *
		 * percent). With 11 values and 90 this is index 9, the tenth smallest. At least one value
		 * is required, since an empty list throws on the lookup.
		 */
		public long getPercentLine(int percent) {
			if (!invocationsSorted) {
				Collections.sort(invocations);
			}

			int number = (int) Math.ceil(((invocations.size() - 1) / 100.0) * percent);

			return ((Long) invocations.get(number)).longValue();
		}

		/**
		 * Updates count, total, sum of squares and both extremes from one duration, and keeps the
		 * value for percentiles.
		 */
		public void addDuration(long duration) {
			this.invocations.add(new Long(duration));
			this.invocationCount++;
			this.totalDuration += duration;
			this.sumSquares += ((double) duration * duration);
			if (duration < minDuration) {
				minDuration = duration;
			}
			if (maxDuration < duration) {
				maxDuration = duration;
			}
		}

		/**
		 * Merges another sum's count and total, and records that total as a single entry for
		 * percentiles. Minimum, maximum and sum of squares are left unchanged, so merged sums
		 * report only totals, averages and percentiles of the merged totals.
		 */
		public void addSum(InvocationSum sum) {
			this.invocations.add(new Long(sum.getTotalDuration()));
			this.invocationCount+= sum.getInvocationCount();
			this.totalDuration+= sum.getTotalDuration();
		}

		/**
		 * Feeds the inclusive duration here and the exclusive counter into the twin, which is
		 * created on the first call; getExclusive returns null until then.
		 */
		public void addInvocation(InvocationInformation info) {
			addDuration(info.getDuration());
			if (exclusive == null) {
				this.exclusive = new InvocationSum(element, elementName, instanceKey);
			}
			this.exclusive.addDuration(info.getExclusiveCounter());
		}

		public boolean isLifeCycle() {
			return ProfilerServlet.isLifeCycle(element);
		}

		/**
		 * Lifecycle sums sort before all others, and each group is ordered by element key;
		 * getElements relies on this for the region grouping in printRegions.
		 */
		public int compareTo(Object o) {
			InvocationSum otherSum = (InvocationSum) o;

			if (isLifeCycle()) {
				if (otherSum.isLifeCycle()) {
					return element.compareTo(otherSum.getElement());
				} else {
					return -1;
				}
			} else {
				if (otherSum.isLifeCycle()) {
					return 1;
				} else {
					return element.compareTo(otherSum.getElement());
				}
			}
		}

		public InvocationSum getExclusive() {
			return exclusive;
		}

	}

	/**
	 * One labelled value with optional inline styles for the status template; data may already
	 * contain markup such as the download link.
	 */
	public static class StatusData {

		private String label;
		private String data;
		private String labelStyle;
		private String dataStyle;

		public StatusData(String label, String data, String labelStyle, String dataStyle) {
			this.label = label;
			this.data = data;
			this.labelStyle = labelStyle;
			this.dataStyle = dataStyle;
		}

		public String getLabel() {
			return label;
		}

		public String getData() {
			return data;
		}

		public String getLabelStyle() {
			return labelStyle;
		}

		public String getDataStyle() {
			return dataStyle;
		}
	}

	/**
	 * Divides by 1024 to the power of the unit's index, rounds to the given decimals and formats
	 * with the default-locale number format; an unknown unit gives an empty string. For example
	 * 1536 with "KB" and 2 gives 1.5 KB.
	 */
	protected static String bytesTo(double value, String unit, int precision) {
		unit = unit.toUpperCase();

		int unitIndex = -1;

		for (int i = 0; i < filesizeUnits.length; i++) {
			if (filesizeUnits[i].equals(unit)) {
				unitIndex = i;
				break;
			}
		}
		if (unitIndex == -1) {
			return "";
		}
		value = value / Math.pow(1024, unitIndex);
		value = round(value, precision);
		return formatDouble(value) + " " + filesizeUnits[unitIndex];
	}

	private static double round(double value, int precision) {
		// Scales, rounds with Math.round and scales back; 1.236 at two decimals becomes 123.6,
		// then 124, then 1.24.
		double precFactor = Math.pow(10, precision);
		double round = value * precFactor;

		return Math.round(round) / precFactor;
	}

	private static String formatDouble(double value) {
		NumberFormat nf = NumberFormat.getNumberInstance();

		return nf.format(value);
	}

	/**
	 * Element names saved by the display filter form. null (no session or nothing saved) means no
	 * filtering, while an empty list filters everything but the reference key.
	 */
	public static List getCurrentDisplayFilter() {
		HttpSession session = getCurrentSession();

		if (session == null) {
			return null;
		}
		return (List) session.getAttribute(DISPLAY_FILTER);
	}

	/**
	 * Posts to cmd=profilersettings. The current file name is stripped of HTML before being placed
	 * in the value attribute.
	 */
	private void printProfilerSettings(PrintWriter writer, HttpServletRequest request) {
		writer.println("<h3>Write profiler data to file</h3>");
		writer.println("<p>By enabling this feature, the collected data will be written directly into a server-side file and not held in memory.<br />Note that by enabling this feature, no data will be displayed in the web interface.</p>");
		writer.println("<form method=\"POST\" action=\"?cmd=profilersettings\">");
		writer.println("<input type=\"checkbox\" name=\"recordfileenabled\" value=\"true\""+ (getCurrentRecordFileEnabled() ? " checked=\"checked\" " : "") +"/>");
		writer.println("Write to file<br />");

		String filename = getCurrentRecordFile();

		filename = StringUtils.simpleStripHTML(filename);

		writer.println("Full path and filename (in " + StringUtils.simpleStripHTML(getRecordFolder().getPath()) + "): <input type=\"text\" name=\"recordfilename\" size=\"40\" value=\""+ filename +"\" />");
		writer.println("<input type=\"submit\" name=\"Submit\" >");
		writer.println("</form>");
		writer.println("<br />");
	}

	/**
	 * Renders either the recording filter (forRecording) or the display filter. Recording controls
	 * are disabled while the profiler runs, matching doPost, which ignores such changes then.
	 */
	private void printProfilerMarkSelector(PrintWriter writer, HttpServletRequest request, boolean forRecording) {
		Map currentSettings = RuntimeProfiler.getSettings();
		boolean excludeMode = RuntimeProfiler.isExcludeMode();
		String cmd = forRecording ? "recordfilter" : "displayfilter";
		boolean enabled = true;

		List displayFilter = getCurrentDisplayFilter();

		if (forRecording && RuntimeProfiler.isEnabled()) {
			enabled = false;
		}
		if (forRecording && (settingsFiles.size() > 0)) {
			writer.println("<h3>Change record settings</h3>");
			writer.println("<form method=\"POST\" action=\"?cmd=loadsettings\">");
			// The first option has no value, so browsers submit its text. doPost then finds no
			// resource by that name and loads nothing.
			writer.println("<select name=\"file\"" + (enabled ? "" : " disabled=\"disabled\"") + "><option selected=\"selected\">-- Select Settings --</option>");
			if (getProfilerConfigurationFile().exists()) {
				writer.println("<option value=\"custom\">Custom Settings</option>");
			}
			for (Iterator iterator = settingsFiles.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				String readableName = getFromPropertyFile("settings." + name);

				if (StringUtils.isEmpty(readableName)) {
					readableName = name;
				}
				writer.println("<option value=\"" + name + "\">" + readableName + "</option>");
			}
			writer.println("</select>");
			writer.println("<input type=\"submit\" name=\"Load settings\" value=\"Load settings\"" + (enabled ? "" : " disabled=\"disabled\"") + "/>");
			writer.println("</form>");
		}
		if (forRecording) {
			if (excludeMode) {
				writer.println("<h3>Following profiler marks are <u>excluded</u> from recording:</h3>");
			} else {
				writer.println("<h3>Following profiler marks are recorded:</h3>");
			}
			writer.println("<ul>");
			boolean markFound = false;

			for (Iterator iterator = profilerMarks.iterator(); iterator.hasNext();) {
				String mark = (String) iterator.next();

				// Settings keys keep the "mark." prefix; labels are looked up without it, and the
				// bare name is shown when no label exists.
				if (currentSettings.containsKey(mark)) {
					markFound = true;
					String label = getFromPropertyFile(mark.startsWith("mark.") ? mark.substring(5) : mark);

					if (label == null) {
						label = mark.startsWith("mark.") ? mark.substring(5) : mark;
					}
					writer.println("<li>" + label + "</li>");
				}
			}
			if (!markFound) {
				writer.println("<li>-- none --</li>");
			}
			writer.println("</ul>");
		}
		writer.println("<h3>" + (forRecording ? "Select the profiler marks" : "Show only these profiler marks") + "</h3>");
		writer.println("<form method=\"POST\" action=\"?cmd=" + cmd + "\">");
		if (forRecording) {
			writer.println("<input type=\"radio\" name=\"mode\" value=\"include\"" + (excludeMode ? "" : " checked=\"checked\"") + (enabled ? "" : " disabled=\"disabled\"") + "/>record only these ");
			writer.println("<input type=\"radio\" name=\"mode\" value=\"exclude\"" + (excludeMode ? " checked=\"checked\"" : "") + (enabled ? "" : " disabled=\"disabled\"") + "/>record all but these<br/>");
		}
		for (Iterator iterator = profilerMarks.iterator(); iterator.hasNext();) {
			String mark = (String) iterator.next();
			// Every entry in profilerMarks starts with "mark.", so dropping five characters gives
			// the element name. The display filter stores this bare name, while the recording
			// filter submits the prefixed mark.
			String element = mark.substring(5);
			String label = getFromPropertyFile(element);
			boolean checked = forRecording ? currentSettings.containsKey(mark) : (displayFilter != null) && displayFilter.contains(element);

			writer.println("<input type=\"checkbox\" name=\"mark\" value=\"" + (forRecording ? mark : element) + "\"" + (checked ? " checked=\"checked\"" : "") + (enabled ? "" : " disabled=\"disabled\"") + "/>" + (label == null ? element : label) + "<br/>");
		}
		writer.println("<input type=\"submit\" value=\"Save\"" + (enabled ? "" : " disabled=\"disabled\"") + "/>");
		writer.println("</form>");
	}

	/**
	 * init passes false, so parser constants never appear in the selectors.
	 */
	private List getProfilerMarks(boolean addJavaParserConstants) {
		List profilerMarks = new Vector();

		addAllConstantsFromClass(ComponentsConstants.class, profilerMarks);
		addAllConstantsFromClass(PortalLifecycleConstants.class, profilerMarks);
		if (addJavaParserConstants) {
			addAllConstantsFromClass(JavaParserConstants.class, profilerMarks);
		}
		Collections.sort(profilerMarks);
		return profilerMarks;
	}

	private void addAllConstantsFromClass(Class clazz, List list) {
		// getFields returns public fields only, inherited ones included. Each public static String
		// constant is read with a null receiver and stored with the "mark." prefix; access errors
		// skip the field.
		Field[] fields = clazz.getFields();

		for (int i = 0; i < fields.length; i++) {
			int modifiers = fields[i].getModifiers();

			if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && String.class.isAssignableFrom(fields[i].getType())) {
				try {
					list.add("mark." + fields[i].get(null));
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
	}

	private static final String SHOW_CALLER = "showCallerSessionAttribute";

	private static final boolean DEFAULT_SHOW_CALLER = false;

	/**
	 * Off when there is no session or the flag was never set.
	 */
	protected final boolean isShowCaller() {
		HttpSession currentSession = getCurrentSession();

		if (currentSession == null) {
			return false;
		}
		return ObjectTransformer.getBoolean(currentSession.getAttribute(SHOW_CALLER), DEFAULT_SHOW_CALLER);
	}

	protected final void setShowCaller(HttpSession session, boolean showCaller) {
		session.setAttribute(SHOW_CALLER, showCaller);
	}

	/**
	 * Merges every sum whose element name is listed, optionally only instance-keyed ones, and
	 * optionally their exclusive twins, into a fresh total. The break ensures each sum is added
	 * once even if its name is listed twice.
	 */
	protected InvocationSum getSummedTimes(InvocationStats stats, String[] elementNames, boolean exclusive, boolean onlyWithInstanceKey) {
		InvocationSum totalSum = new InvocationSum(null, null, null);

		for (Iterator iter = stats.getValues().iterator(); iter.hasNext();) {
			InvocationSum sum = (InvocationSum) iter.next();

			if (onlyWithInstanceKey && sum.getInstanceKey() == null) {
				continue;
			}
			for (int i = 0; i < elementNames.length; i++) {
				if (elementNames[i].equals(sum.getElementName())) {
					if (exclusive) {
						sum = sum.getExclusive();
					}
					totalSum.addSum(sum);
					break;
				}
			}
		}
		return totalSum;
	}

	/**
	 * Only instance-keyed sums qualify. Since getElements drops lifecycle sums with instance keys,
	 * these are per-instance sums of non-lifecycle elements.
	 */
	protected List getAllInvocationSumsOfElement(InvocationStats stats, String[] elementNames) {
		List ret = new ArrayList();

		for (Iterator iter = stats.getValues().iterator(); iter.hasNext();) {
			InvocationSum sum = (InvocationSum) iter.next();

			if (sum.getInstanceKey() == null) {
				continue;
			}
			for (int i = 0; i < elementNames.length; i++) {
				if (elementNames[i].equals(sum.getElementName())) {
					ret.add(sum);
				}
			}
		}
		return ret;
	}

	protected static final String[] SQL_READ = new String[] { "DB.query_with_handle", "DB.query_without_handle" };

	protected static final String[] SQL_WRITE = new String[] { "DB.update_with_handle", "DB.update_without_handle" };

	/**
	 * Returns a new array with all of a followed by all of b; neither input is changed.
	 */
	protected String[] mergeStrings(String[] a, String[] b) {
		String[] ret = new String[a.length + b.length];

		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	// ---- SPECIFIC ANALYSIS

	public InvocationSum getPortletSum(InvocationStats stats) {
		// Exclusive time of instance-keyed portlet and plugin calls, so nested work such as SQL or
		// template rendering counted elsewhere is not counted twice.
		return getSummedTimes(stats, new String[] { "Portlet.render/instance", "Portlet.processAction/instance", "Plugin.processAction/instance", "Plugin.render/instance", "FormPlugin2/Component.render" }, true, true);
	}

	public InvocationSum getTemplateRenderSum(InvocationStats stats) {
		return getSummedTimes(stats, new String[] { "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate", "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/parse", "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate/render", "TemplateEngine2/ImpProvider.get", "TemplateEngine2/VelocityTemplateProcessor.translateTemplateSource" }, true, true);
	}

	public InvocationSum getSQLSum(InvocationStats stats) {
		return getSummedTimes(stats, mergeStrings(SQL_READ, SQL_WRITE), true, true);
	}

	public InvocationSum getI18nSum(InvocationStats stats) {
		// Unlike the other categories, this one also counts sums without an instance key.
		return getSummedTimes(stats, new String[] { "I18nString.toString" }, true, false);
	}

	public InvocationSum getSQLReadSum(InvocationStats stats) {
		return getSummedTimes(stats, SQL_READ, true, true);
	}

	public InvocationSum getSQLWriteSum(InvocationStats stats) {
		return getSummedTimes(stats, SQL_WRITE, true, true);
	}

	/**
	 * Action and render statistics of one portlet instance. Both start as empty sums so
	 * getTotalDuration works when only one kind was recorded.
	 */
	public static class PortletSum implements Comparable {

		public String name;
		public InvocationSum portletAction = new InvocationSum(null, null, null);
		public InvocationSum portletRender = new InvocationSum(null, null, null);

		public String getName() {
			return name;
		}

		public InvocationSum getPortletAction() {
			return portletAction;
		}

		public InvocationSum getPortletRender() {
			return portletRender;
		}

		public long getTotalDuration() {
			return portletAction.getTotalDuration() + portletRender.getTotalDuration();
		}

		/**
		 * Orders by combined total, smallest first; compared with anything that is not a
		 * PortletSum it reports equality.
		 */
		public int compareTo(Object o) {
			if (!(o instanceof PortletSum)) {
				return 0;
			}
			long diff = getTotalDuration() - ((PortletSum) o).getTotalDuration();

			if (diff == 0) {
				return 0;
			}
			if (diff < 0) {
				return -1;
			} else {
				return 1;
			}
		}

	}

	/**
	 * Pairs the render and action sums of each portlet instance by instance key and returns them
	 * sorted ascending by combined total; reverseList gives a descending copy.
	 */
	public List getPortletSums(InvocationStats stats) {
		Map map = new HashMap();
		List list = getAllInvocationSumsOfElement(stats, new String[] { "Portlet.render/instance", "Portlet.processAction/instance" });
		Iterator i = list.iterator();

		while (i.hasNext()) {
			InvocationSum sum = (InvocationSum) i.next();

			if (sum.getInstanceKey() == null) {
				continue;
			}
			PortletSum psum = (PortletSum) map.get(sum.getInstanceKey());

			if (psum == null) {
				psum = new PortletSum();
				psum.name = sum.getInstanceKey().toString();
				map.put(sum.getInstanceKey(), psum);
			}
			if ("Portlet.render/instance".equals(sum.getElementName())) {
				psum.portletRender = sum;
			} else {
				psum.portletAction = sum;
			}
		}
		List ret = new ArrayList(map.values());

		Collections.sort(ret);
		return ret;
	}

	/**
	 * Sorts SQL sums by total, largest first, and returns at most count of them. The result is a
	 * subList view of the sorted list, so asking for 5 when there are 3 returns all 3.
	 */
	public List getSlowestSQLStatements(InvocationStats stats, int count) {
		List sums = getAllInvocationSumsOfElement(stats, mergeStrings(SQL_WRITE, SQL_READ));

		Collections.sort(sums, new InvocationSumDurationComparator());
		return sums.subList(0, Math.min(sums.size(), count));
	}

	public static class InvocationSumDurationComparator implements Comparator {

		/**
		 * Compares s2 to s1 to sort in descending order, and maps the long difference to -1, 0 or
		 * 1 instead of casting it to int.
		 */
		public int compare(Object o1, Object o2) {
			InvocationSum s1 = (InvocationSum) o1;
			InvocationSum s2 = (InvocationSum) o2;
			long diff = s2.getTotalDuration() - s1.getTotalDuration();

			return diff < 0 ? -1 : diff > 0 ? 1 : 0;
		}

	}

	/**
	 * Replaces each sum with its exclusive twin, in the same order.
	 */
	public List getOnlyExclusives(List inclusives) {
		List ret = new ArrayList(inclusives.size());

		for (Iterator i = inclusives.iterator(); i.hasNext();) {
			InvocationSum sum = (InvocationSum) i.next();

			ret.add(sum.getExclusive());
		}
		return ret;
	}

	public List getTotalPluggableActions(InvocationStats stats) {
		return getAllInvocationSumsOfElement(stats, new String[] { "ViewPlugin/ActionInvoker.invoke"});
	}

	public List getTemplateRenderTimes(InvocationStats stats) {
		List ret = getOnlyExclusives(getAllInvocationSumsOfElement(stats, new String[] { "TemplateEngine2/VelocityTemplateProcessor.translate/evaluate" }));

		Collections.sort(ret, new InvocationSumDurationComparator());
		return ret;
	}

	/**
	 * Splits the reference total into categories of time and puts the remainder into "other". It
	 * needs a non-null reference sum, which printBasicView checks before rendering the template
	 * that uses it.
	 */
	public Map getSummary(InvocationStats stats) {
		long total = stats.getReference().getTotalDuration();
		long portletTime = getPortletSum(stats).getTotalDuration();
		long templateRenderTime = getTemplateRenderSum(stats).getTotalDuration();
		long sqlTime = getSQLSum(stats).getTotalDuration();
		long i18nTime = getI18nSum(stats).getTotalDuration();

		// Exclusive form processing times count as portlet time.
		for (Iterator i = getOnlyExclusives(getAllInvocationSumsOfElement(stats, new String[] { "FormPlugin2.processAction/loadParameterValues", "FormPlugin2.processAction/onLoadFinished", "FormPlugin2.processAction/processFormActions" })).iterator(); i.hasNext();) {
			InvocationSum sum = (InvocationSum) i.next();

			portletTime += sum.getTotalDuration();
		}

		long pluggableActionTime = 0;

		for (Iterator i = getOnlyExclusives(getTotalPluggableActions(stats)).iterator(); i.hasNext();) {
			InvocationSum sum = (InvocationSum) i.next();

			pluggableActionTime += sum.getTotalDuration();
		}

		long componentRender = 0;

		for (Iterator i = getOnlyExclusives(getAllInvocationSumsOfElement(stats, new String[] { "FormPlugin2/Component.render" })).iterator(); i.hasNext();) {
			InvocationSum sum = (InvocationSum) i.next();

			componentRender += sum.getTotalDuration();
		}
		Map ret = new HashMap();

		ret.put("portlets", new Long(portletTime));
		ret.put("templateRender", new Long(templateRenderTime));
		ret.put("sql", new Long(sqlTime));
		ret.put("pluggableActions", new Long(pluggableActionTime));
		ret.put("componentRender", new Long(componentRender));
		ret.put("i18n", new Long(i18nTime));
		// "other" is not clamped, so categories whose times overlap can push it below zero.
		ret.put("other", new Long(total - portletTime - templateRenderTime - sqlTime - pluggableActionTime - componentRender - i18nTime));
		return ret;
	}

	public List reverseList(List list) {
		List newlist = new ArrayList(list);

		Collections.reverse(newlist);
		return newlist;
	}




	/**
	 * Escapes backslashes, both quote kinds and newlines for a quoted script string; null gives an
	 * empty string. For example It's becomes It\'s.
	 */
	public static String escapeJS(Object originalString) {
		if (originalString != null) {
			return applyRegex(originalString.toString(), javaScriptEscapes);
		}
		return "";
	}

	/**
	 * Applies each key as a regex in map order. A PatternSyntaxException stops the loop and
	 * returns the replacements done so far.
	 */
	private static String applyRegex(String originalString, Map regs) {
		if (originalString == null) {
			return "";
		}

		String parsedString = originalString;
		Iterator toEscape = regs.keySet().iterator();
		String escape;

		try {
			while (toEscape.hasNext()) {
				escape = (String) toEscape.next();
				parsedString = parsedString.replaceAll(escape, (String) regs.get(escape));
			}

		} catch (PatternSyntaxException pse) {
			// do nothing
		}
		return parsedString;
}

	/**
	 * Escapes "%" as "%%" and then "|" as "%|" before joining with "|", so the separator stays
	 * unambiguous. ["A", "B|C", "50%"] becomes A|B%|C|50%%.
	 */
	public static String transformListToRootPath(Collection parts) {
		StringBuffer path = new StringBuffer();

		for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
			String part = (String) iterator.next();

			part = part.replaceAll("%", "%%");
			part = part.replaceAll("\\|", "%\\|");
			if (path.length() > 0) {
				path.append("|");
			}
			path.append(part);
		}
		return path.toString();
	}

	/**
	 * Splits on "|" and lets repairParts rejoin parts whose separator was escaped; String.split
	 * drops trailing empty parts. A|B%|C|50%% yields ["A", "B|C", "50%"].
	 */
	public static List transformRootPathToList(String rootPath) {
		// rootPath is a string tokenized by "|" characters
		List rootPathList = Arrays.asList(rootPath.split("\\|"));
		// The only exception is the "%" character (alone, as the last character,
		// or followed by a "%", which are escaped by a preceding "%").
		// If this is the case, we have to append the following element to this element.
		List checkedRootPathList = new Vector();

		for (Iterator iterator = rootPathList.iterator(); iterator.hasNext();) {
			String part = (String) iterator.next();

			checkedRootPathList.add(repairParts(part, iterator, false));
		}
		return checkedRootPathList;
	}

	/**
	 * An odd run of trailing "%" means the last one escaped the "|" consumed by split. That "%" is
	 * dropped and the next part is joined on with "|", recursively, because the joined part may
	 * itself end in an escape. With no next part a bare "|" is appended; an even run is left
	 * alone.
	 */
	protected static String repairParts(String part, Iterator partIterator, boolean subcall) {
		String newPart = null;

		if (part.endsWith("%")) {
			// Check if we have more than one "%" and an odd number
			int count = 0;
			int index = part.length() - 1;

			while ((index >= 0) && (part.charAt(index) == '%')) {
				index--;
				count++;
			}
			if (count % 2 == 1) {
				if (partIterator.hasNext()) {
					String nextPart = (String) partIterator.next();

					newPart = part.substring(0, part.length() - 1) + "|" + nextPart;
					newPart = repairParts(newPart, partIterator, true);
				} else {
					newPart = part.substring(0, part.length() - 1) + "|";
				}
			} else {
				newPart = part;
			}
		} else {
			newPart = part;
		}
		if (!subcall) {
			// Unescaping runs only in the outermost call, so parts joined by recursion are
			// unescaped once. It removes escapes before bars, then turns "%%" back into "%".
			newPart = newPart.replaceAll("(%)(\\|)", "$2");
			newPart = newPart.replaceAll("(%)(%)", "$1");
		}
		return newPart;
	}

}
