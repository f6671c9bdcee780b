/*
 * Converts a request document into a fixed-width message and a fixed-width response back into a
 * document, using the templates under testhome while the configuration comes from home/config. The
 * SDK home and the template caches are shared by the whole JVM. The @Before method therefore
 * records the current home, loads the configuration, switches the home and clears the caches, and
 * @After undoes this in reverse order so later tests see the original templates.
 */
package com.teltavel.sdk.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.framework.core.DocumentLoader;
import com.teltavel.sdk.framework.core.Request;
import com.teltavel.sdk.framework.factory.RequestFactory;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Online conversion both ways with the small templates under src/test/resources/testhome/converter;
 * the configuration is the shipped one in home/config.
 */
public class ConverterManagerTest {

	private String sdkHome;

	@Before
	public void useTestTemplates() throws Exception {
		// The current home is kept here so that @After can restore it, since setSDKHome changes
		// state shared by every test in the JVM.
		sdkHome = FileHandler.getSDKHomePath();
		// The configuration is loaded before the home is switched, so it is read from home/config
		// and not from testhome.
		Configurator.getInstance("home/config/SpectrumConfig.xml");
		FileHandler.setSDKHome("src/test/resources/testhome");
		// Clearing the caches after the switch makes the next conversion read the testhome
		// templates instead of any that an earlier test loaded.
		resetTemplates();
	}

	@After
	public void restoreHome() {
		// The caches are cleared before the home is restored, so no testhome template survives
		// into later tests.
		resetTemplates();
		FileHandler.setSDKHome(sdkHome);
	}

	/** Drops the cached online templates (both classes keep them in static fields). */
	private static void resetTemplates() {
		new SpectrumRequest(null).reset();
		new SpectrumResponse(null).reset();
	}

	@Test
	public void convertsRequestAndResponse() throws Exception {
		ConverterManager manager = new ConverterManager(DispatcherIF.CommType.TCP_CONNECT, new ConverterFactory());

		Document requestDoc = new DocumentLoader().loadFromString(
			"<Request Version=\"T1\"><A1><OrderNumber>ORD001</OrderNumber><Amount>1500</Amount></A1></Request>");
		ConverterArgs request = manager.convertRequest(new Request("A1", requestDoc, new RequestFactory()));
		// Traced through: "A1", then "ORD001", then 1500 zero-padded to six digits as "001500",
		// then a CR terminator.
		assertEquals("A1ORD001001500\r", request.getRequest());
		assertEquals("A1", request.getFormat());
		// The manager pairs request format A1 with response format R1.
		assertTrue(manager.messageMatches("A1", "R1"));

		// "R1ORD001A00" splits into the format, order number "ORD001", approval status "A" and
		// response code "00", which the asserts below read back from the document.
		Document response = manager.convertResponse("R1ORD001A00\r".getBytes()).getRespDoc();
		assertEquals("ORD001", text(response, "OrderNumber"));
		assertEquals("A", text(response, "ApprovalStatus"));
		assertEquals("00", text(response, "ResponseCode"));
		// IsConvError is "0" for this well-formed message.
		assertEquals("0", text(response, "IsConvError"));
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}
}
