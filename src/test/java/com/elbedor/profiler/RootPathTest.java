package com.elbedor.profiler;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The tree's paths: keys with the separator "|" and the escape "%" come back whole.
 */
public class RootPathTest {

	@Test
	public void keysWithSeparatorsAndEscapesComeBack() {
		List keys = Arrays.asList(new String[] { "Elbedor", "DB.query_with_handle -- select a || b", "I18nString.toString -- 100%", "x%|y" });
		String path = ProfilerServlet.transformListToRootPath(keys);

		assertEquals(keys, ProfilerServlet.transformRootPathToList(path));
	}
}
