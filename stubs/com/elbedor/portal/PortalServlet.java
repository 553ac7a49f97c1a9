package com.elbedor.portal;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.lib.log.profilerconstants.PortalLifecycleConstants;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the portal itself, so that the profiler has something to record. Each request is one portal request:
 * the lifecycle root mark around the marks that the request names. Each parameter mark is an element, optionally
 * followed by ":" and an instance key; the parameters depth (1: in the root, 2: in the mark before it, ...) and ms
 * (the milliseconds the mark takes itself) go with the mark of the same position.
 */
public class PortalServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		request.getSession(true);
		response.setContentType("text/plain");
		PrintWriter writer = response.getWriter();
		String[] marks = request.getParameterValues("mark");
		String[] depths = request.getParameterValues("depth");
		String[] millis = request.getParameterValues("ms");
		int open = 0;

		RuntimeProfiler.beginMark(PortalLifecycleConstants.ELBEDOR, null);
		writer.println(PortalLifecycleConstants.ELBEDOR);
		try {
			for (int i = 0; (marks != null) && (i < marks.length); i++) {
				int depth = Math.max(1, ObjectTransformer.getInt(depths != null && i < depths.length ? depths[i] : null, 1));
				int ms = ObjectTransformer.getInt(millis != null && i < millis.length ? millis[i] : null, 0);
				String element = marks[i];
				String instanceKey = null;
				int colon = element.indexOf(':');

				if (colon >= 0) {
					instanceKey = element.substring(colon + 1);
					element = element.substring(0, colon);
				}
				for (; open >= depth; open--) {
					RuntimeProfiler.endMark();
				}
				RuntimeProfiler.beginMark(element, instanceKey);
				open++;
				for (int indent = 0; indent < open; indent++) {
					writer.print(' ');
				}
				writer.println(element + (instanceKey == null ? "" : " -- " + instanceKey) + " (" + ms + " ms)");
				Thread.sleep(ms);
			}
		} catch (InterruptedException e) {
			throw new ServletException(e);
		} finally {
			for (; open > 0; open--) {
				RuntimeProfiler.endMark();
			}
			RuntimeProfiler.endMark();
		}
	}
}
