package com.dormelio.playmaker.jnlp;

import java.io.InputStream;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The parsed contents of a JNLP launch file.
 */
public class JNLPData {

    private Element root;

    /**
     * Reads the JNLP XML from the stream, without validation.
     *
     * @param stream the JNLP file contents.
     * @throws JDOMException if the stream is not well-formed XML.
     */
    public JNLPData(InputStream stream) throws JDOMException {
	SAXBuilder builder = new SAXBuilder(false);
	// External DTDs and entities are not loaded; they resolve to empty content
	builder.setEntityResolver(new EntityResolver() {
	    public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	    }
	});
	root = builder.build(stream).getRootElement();
    }

    /**
     * @return the root element, normally <code>jnlp</code>.
     */
    public Element getRoot() {
	return root;
    }
}
