/*
 * Collects the text of the ErrCode, ErrTitle, ErrMessage and Data elements from a SAX parse into
 * one SoapResponse. startElement clears the buffer and turns capturing on for those names.
 * characters appends only while capturing, and endElement copies the buffer into the matching
 * field.
 */
package app.data.request;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SoapResponseHandler extends DefaultHandler {
    private SoapResponse response;
    private Boolean responseStarted = false;
    private StringBuffer textBuffer = new StringBuffer();
    private Boolean capturing = false;

    public SoapResponseHandler() {
        super();
    }

    /**
     * Returns null if no tracked element was seen during the parse.
     */
    public SoapResponse getResponse() {
        return response;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (capturing) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // A repeated element overwrites the earlier value, so the last occurrence wins.
        if (localName.equals("ErrCode")) {
            response.errorCode = textBuffer.toString();
            capturing = false;
        }
        if (localName.equals("ErrTitle")) {
            response.errorTitle = textBuffer.toString();
            capturing = false;
        }
        if (localName.equals("ErrMessage")) {
            response.errorMessage = textBuffer.toString();
            capturing = false;
        }
        if (localName.equals("Data")) {
            response.data = textBuffer.toString();
            capturing = false;
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        // The buffer is cleared at every start tag, so text inside a tracked element before a
        // nested child is dropped; for example <Data>ab<x/>cd</Data> stores only "cd".
        textBuffer.setLength(0);
        if (localName.equals("ErrCode") ||
                localName.equals("ErrTitle") ||
                localName.equals("ErrMessage") ||
                localName.equals("Data")) {
            capturing = true;
            if (!responseStarted) {
                response = new SoapResponse();
                responseStarted = true;
            }
        }
    }

}
