/*
 * Tests the EPM-to-VPM direction end to end. Each case sends the sample message, sometimes with
 * one piece of text swapped, through parseEPMXML and buildVPMXML. It then reparses the result and
 * checks the participant, process, activity, data fields and extended attributes. The sample's
 * context placeholder decides whether the first id pair becomes the process context or an ordinary
 * DataField.
 */
package ca.quavivex.EPMVPMInterop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.GalException;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class EPMToVPMMsgTest {

	private static String sample() throws Exception {
		return Files.readString(Path.of("example/epm-message.xml"));
	}

	private static Document convert(String message, int count) throws Exception {
		EPMToVPMMsg msg = new EPMToVPMMsg();
		// The same count goes to both parse and build, and parse must report true before building.
		assertTrue(msg.parseEPMXML(message, count));
		String xml = msg.buildVPMXML(count);
		// Reparsing with the JDK parser proves the output is well-formed XML and lets the helpers
		// below look up elements by tag.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static Element first(Document doc, String tag) {
		return (Element) doc.getElementsByTagName(tag).item(0);
	}

	/** Name=Value of every ExtendedAttribute under the element, in order. */
	private static List<String> attributes(Element parent) {
		List<String> out = new ArrayList<>();
		// getElementsByTagName matches descendants at any depth, not only direct children.
		NodeList list = parent.getElementsByTagName("ExtendedAttribute");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			out.add(e.getAttribute("Name") + "=" + e.getAttribute("Value"));
		}
		return out;
	}

	private static List<String> dataFields(Document doc) {
		List<String> out = new ArrayList<>();
		NodeList list = doc.getElementsByTagName("DataField");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// Each DataField is expected to hold a DeclaredType, whose Id becomes the part after
			// the colon.
			Element type = (Element) e.getElementsByTagName("DeclaredType").item(0);
			out.add(e.getAttribute("Id") + ":" + type.getAttribute("Id"));
		}
		return out;
	}

	@Test
	void convertsTheSampleMessageIntoAPackage() throws Exception {
		// The process Id carries a day-and-hour stamp, so the expected prefix is taken both before
		// and after conversion; accepting either keeps the check passing if the hour turns over
		// during the call.
		DateTimeFormatter stamp = DateTimeFormatter.ofPattern("d/M/yyyy-h:");
		String before = LocalDateTime.now().format(stamp);
		Document doc = convert(sample(), 3);
		String after = LocalDateTime.now().format(stamp);

		assertEquals("jdoe", first(doc, "Participant").getAttribute("Id"));
		assertEquals("jdoe", first(doc, "Performer").getTextContent());
		Element process = first(doc, "WorkflowProcess");
		assertEquals("ECO-Review", process.getAttribute("Name"));
		String id = process.getAttribute("Id");
		assertTrue(id.startsWith("ECO-Review$" + before) || id.startsWith("ECO-Review$" + after), id);
		assertEquals("Approve", first(doc, "Activity").getAttribute("Name"));
		// The sample's first pair goes to the process context, so count 3 yields only two
		// DataFields, in message order.
		assertEquals(List.of("UID9b22d310:Part", "UID7c05e8aa:Document"), dataFields(doc));
		assertEquals(List.of("IN=UID9b22d310", "IN=UID7c05e8aa", "status=Powered", "externId=", "generation=1"),
				attributes(first(doc, "Activity")));
		// This works only while the attributes holder is the process's last child, with no
		// whitespace text after it.
		Element processAttributes = (Element) process.getLastChild();
		assertEquals(List.of("context=PortalUID:/4a1f0c7e"), attributes(processAttributes));
	}

	@Test
	void withoutContextEveryPairIsADataFieldAndNoContextIsWritten() throws Exception {
		// With a real type in place of the placeholder, the first pair stays a DataField and gains
		// an IN attribute, which leaves the process context list empty.
		String message = sample().replace("%%CONTEXT", "Product");
		Document doc = convert(message, 3);
		assertEquals(List.of("UID4a1f0c7e:Product", "UID9b22d310:Part", "UID7c05e8aa:Document"), dataFields(doc));
		assertEquals(List.of("IN=UID4a1f0c7e", "IN=UID9b22d310", "IN=UID7c05e8aa", "status=Powered", "externId=", "generation=1"),
				attributes(first(doc, "Activity")));
		Element processAttributes = (Element) first(doc, "WorkflowProcess").getLastChild();
		assertEquals(List.of(), attributes(processAttributes));
	}

	@Test
	void onlyCreateActionPowersTheActivity() throws Exception {
		Document doc = convert(sample().replace("CreateAction", "DeleteAction"), 3);
		// Any other action name leaves status with an empty value instead of Powered.
		assertTrue(attributes(first(doc, "Activity")).contains("status="));
	}

	@Test
	void anEmptyMessageIsRefused() {
		assertThrows(GalException.class, () -> new EPMToVPMMsg().parseEPMXML("", 3));
		assertThrows(GalException.class, () -> new EPMToVPMMsg().parseEPMXML(null, 3));
	}
}
