/*
 * Parses a response string with a namespace-aware SAX reader driven by SoapResponseHandler. A
 * fresh reader and handler are built on every call, so the parser instance keeps no state between
 * parses.
 */
package app.data.request;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SoapResponseParser {
    public SoapResponseParser() {
    }

    private XMLReader createXmlReader() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handler matches element local names, which a parser reports only when namespace-aware
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // external entities resolve to nothing
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader;
    }

    /**
     * Returns null both when parsing throws, including for a null xml string, and when the
     * document holds none of the tracked elements; callers cannot tell these cases apart.
     */
    public SoapResponse parseResponse(String xml) {
        try {
            XMLReader reader = createXmlReader();
            SoapResponseHandler handler = new SoapResponseHandler();
            reader.setContentHandler(handler);
            InputSource in1 = new InputSource(new StringReader(xml));
            reader.parse(in1);
            SoapResponse response = handler.getResponse();
            return response;
        } catch (Exception ex) {
            return null;
        }
    }
}
