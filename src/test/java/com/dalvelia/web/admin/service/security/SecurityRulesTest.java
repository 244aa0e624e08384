/*
 * Tests `Comments`, which finds the XML comment ranges in a string, and two parsers that read an
 * XML stream through `XMLUtils.getParsedContent`. The comment cases check where a range starts and
 * ends. They also check that an unclosed comment runs to the end and is built within a time limit.
 * The parser cases check that the X-Powered-By value is judged only from a filter's init-param,
 * and that `http-method` is matched by its exact element name.
 */
package com.dalvelia.web.admin.service.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvelia.web.admin.service.XMLUtils;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SecurityRulesTest {

	@Test
	void commentRangesIncludeTheirMarkers() {
		String s = "a<!--b-->c<!--d-->";
		Comments c = new Comments(s);
		assertFalse(c.isCommented(0));
		// Index 1 is the '<' of the opening marker, which counts as inside the comment.
		assertTrue(c.isCommented(1));
		assertTrue(c.isCommented(s.indexOf("b")));
		assertTrue(c.isCommented(s.indexOf("-->") - 1));
		assertFalse(c.isCommented(s.indexOf("c")));
		assertTrue(c.isCommented(s.indexOf("d")));
		assertFalse(c.isCommented(s.length() - 1));
		// an unclosed comment is the last one
		String u = "a<!--b-->c<!--d";
		// This runs the constructor in another thread and fails if it takes longer than 10
		// seconds.
		Comments open = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new Comments(u));
		assertTrue(open.isCommented(u.indexOf("b")));
		// The unclosed comment is still recorded as the second range.
		assertEquals(2, open.cmts.size());
	}

	private static boolean patched(String value) throws Exception {
		// A context-param holds JBoss while the filter's init-param holds the given value, so only
		// the filter decides the result.
		String xml = "<!DOCTYPE web-app SYSTEM \"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app><context-param><param-name>X-Powered-By</param-name>"
				+ "<param-value>JBoss</param-value></context-param><filter><init-param><param-name>X-Powered-By</param-name><param-value>"
				+ value + "</param-value></init-param></filter></web-app>";
		return XMLUtils.getParsedContent(new ByteArrayInputStream(xml.getBytes()), new ContainsXPowerByParser()).isXPoweredByPatched();
	}

	@Test
	void xPoweredByCountsOnlyTheFiltersInitParam() throws Exception {
		// A filter value that still names JBoss means the header is not patched.
		assertFalse(patched("Servlet 2.4; JBoss-4.2.3.GA"));
		assertTrue(patched("DALVELIA"));
		// An element named http-method-x does not count as an http-method.
		assertEquals(false, XMLUtils.getParsedContent(new ByteArrayInputStream("<web-app><http-method-x/></web-app>".getBytes()),
				new ContainsHtmlMethodParser()).containsHttpMethod());
	}
}
