/*
 * Tests the VPM-to-EPM direction. A package is parsed with a count and built with a correlation
 * id, and the result is reparsed to check single elements and the ordered ENOIO children. Cases
 * vary the sample to cover the loop-exit rule, missing attributes, compact XML, per-instance
 * counts and entity escaping.
 */
package ca.quavivex.EPMVPMInterop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.quavivex.GalException;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class VPMToEPMMsgTest {

	private static String sample() throws Exception {
		return Files.readString(Path.of("example/vpm-package.xml"));
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static Document convert(String vpmPackage) throws Exception {
		VPMToEPMMsg msg = new VPMToEPMMsg();
		assertTrue(msg.parseVPMXML(vpmPackage, 3));
		// The first array entry comes back as ActImplCorrelID.
		return parse(msg.buildEPMXML(new String[] { "CORR-1" }));
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** The tag and text of every element inside ENOIO, in order. */
	private static List<String> enoio(Document doc) {
		List<String> out = new ArrayList<>();
		// This walks direct children only; a whitespace text node between elements would show up
		// as a #text entry, so the expected lists also require element-only content.
		for (Node n = doc.getElementsByTagName("ENOIO").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			out.add(n.getNodeName() + "=" + n.getTextContent());
		}
		return out;
	}

	@Test
	void convertsTheSamplePackageIntoAnEPMMessage() throws Exception {
		Document doc = convert(sample());
		assertEquals("CORR-1", text(doc, "ActImplCorrelID"));
		assertEquals("PortalUID:/e5d0a9c4", text(doc, "VPMCOObjectPortalUUID"));
		assertEquals("Complete", text(doc, "VPMCOStatus"));
		assertEquals("", text(doc, "VPMLoopExit"));
		// All ENOType entries come first, then all ENOValue entries in the same order; the first
		// of each comes from the context, and each PortalUID:/ prefix appears as UID.
		assertEquals(List.of("ENOType=%%CONTEXT", "ENOType=Part", "ENOType=Document",
				"ENOValue=UID4a1f0c7e", "ENOValue=UID9b22d310", "ENOValue=UID7c05e8aa"), enoio(doc));
	}

	@Test
	void aFinishedDeciderWithStatusCompleteExitsTheLoop() throws Exception {
		String finish = sample().replace("<Description>Approve</Description>", "<Description>Finish</Description>");
		assertEquals("true", text(convert(finish), "VPMLoopExit"));
		// VPMLoopExit is true only when the description is Finish and the status is Complete;
		// Finish with Running leaves it empty.
		assertEquals("", text(convert(finish.replace("\"Complete\"", "\"Running\"")), "VPMLoopExit"));
	}

	@Test
	void missingAttributesAndDescriptionLeaveTheirElementsEmpty() throws Exception {
		// Removing these three attributes empties status, externId and the context type, and every
		// ENOValue comes out empty while the DataField types remain.
		String bare = sample().replace(">Approve<", ">Finish<")
				.replaceAll("<ExtendedAttribute Name=\"(status|externId|context)\"[^>]*/>", "");
		Document doc = convert(bare);
		assertEquals("", text(doc, "VPMCOObjectPortalUUID"));
		assertEquals("", text(doc, "VPMCOStatus"));
		assertEquals("", text(doc, "VPMLoopExit"));
		assertEquals(List.of("ENOType=", "ENOType=Part", "ENOType=Document", "ENOValue=", "ENOValue=", "ENOValue="), enoio(doc));
		// An empty description also leaves the loop exit empty.
		assertEquals("", text(convert(sample().replace(">Approve<", "><")), "VPMLoopExit"));
	}

	@Test
	void compactXmlReadsLikeIndentedXml() throws Exception {
		// Removing all whitespace between tags must not change the ENOIO content.
		assertEquals(enoio(convert(sample())), enoio(convert(sample().replaceAll(">\\s+<", "><"))));
	}

	@Test
	void eachInstanceBuildsWithItsOwnCount() throws Exception {
		VPMToEPMMsg first = new VPMToEPMMsg();
		// Count 2 puts the second DataField in the array's last slot.
		assertTrue(first.parseVPMXML(sample(), 2));
		// Parsing a second instance with count 3 in between must not change what the first one
		// builds, so each instance keeps its own count.
		assertTrue(new VPMToEPMMsg().parseVPMXML(sample(), 3));
		assertEquals(List.of("ENOType=%%CONTEXT", "ENOType=Part", "ENOValue=UID4a1f0c7e", "ENOValue=UID9b22d310"),
				enoio(parse(first.buildEPMXML(new String[] { "CORR-1" }))));
	}

	@Test
	void specialCharactersAreEscapedOnce() throws Exception {
		// The parser decodes these entities once and the builder must escape them once; double
		// escaping would leave &amp; in the reparsed text at index 5, the third ENOValue.
		Document doc = convert(sample().replace("PortalUID:/7c05e8aa", "PortalUID:/a&amp;b&lt;c"));
		assertEquals("ENOValue=UIDa&b<c", enoio(doc).get(5));
	}

	@Test
	void anEmptyPackageIsRefused() {
		assertThrows(GalException.class, () -> new VPMToEPMMsg().parseVPMXML("", 3));
	}

	@Test
	void readsStatusExternIdAndContextFromExtendedAttributes() throws Exception {
		Document doc = parse("<ExtendedAttributes>\n <ExtendedAttribute Name=\"status\" Value=\"Complete\"/>\n"
				+ " <ExtendedAttribute Name=\"externId\" Value=\"PortalUID:/e5\"/>\n"
				+ " <ExtendedAttribute Name=\"context\" Value=\"PortalUID:/4a\"/>\n</ExtendedAttributes>");
		VPMToEPMMsg msg = new VPMToEPMMsg();
		// GetExtendedAttribute returns true and copies status, externId and context into the three
		// vpmData fields checked below.
		assertTrue(msg.GetExtendedAttribute(doc.getDocumentElement()));
		assertEquals("Complete", msg.vpmData.sVPMActionStatus);
		assertEquals("PortalUID:/e5", msg.vpmData.sVPMActionId);
		assertEquals("PortalUID:/4a", msg.vpmData.sContext);
	}
}
