/*
 * Checks that SHttpException.parseXml reads the code, the message and any other children of the
 * error element from an XML body. If both code and message are missing, it gives code 0 and an
 * empty message, and a body that is not XML gives null rather than an exception.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SHttpExceptionTest {

	/**
	 * Wraps the text as a UTF-8 byte stream, the input parseXml takes.
	 */
	private static SHttpException parse(String body) {
		return SHttpException.parseXml(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsCodeMessageAndExtraNodesOfTheErrorElement() {
		SHttpException e = parse("<response><error><code>24</code><message>No such column</message>"
				+ "<column>price</column></error></response>");
		assertEquals(Integer.valueOf(24), e.getSnappiiCode());
		assertEquals("No such column", e.getMessage());
		// Children of the error element other than code and message are kept by name as extended
		// nodes.
		assertEquals("price", e.getExtendedNodes().get("column"));
	}

	@Test
	public void missingCodeAndMessageGiveZeroAndTheConstructorMessage() {
		SHttpException e = parse("<error/>");
		assertEquals(Integer.valueOf(0), e.getSnappiiCode());
		assertEquals("", e.getMessage());
	}

	@Test
	public void aBodyThatIsNotXmlGivesNull() {
		assertNull(parse("Internal Server Error"));
	}
}
