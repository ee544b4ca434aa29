package ca.quavivex.lcalistener;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Base class of the message converters.
 */
public class MQCommXML {

	/**
	 * Writes the whole document out as XML text.
	 */
	public String documentToString(Document doc) {
		try {
			StringWriter writer = new StringWriter();
			// Identity transform with the JDK's default output properties, so the whole tree is
			// written as is.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Wrapped unchecked so callers declare nothing; the transformer error stays as the
			// cause.
			throw new IllegalStateException("Cannot write the XML document", e);
		}
	}
}
