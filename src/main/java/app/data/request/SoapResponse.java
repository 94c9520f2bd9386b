/*
 * Holds text captured from the response's four tracked elements; missing ones stay null.
 */
package app.data.request;

/**
 *
 * @see SoapResponseParser
 */
public class SoapResponse {
    public String errorCode;
    public String errorTitle;
    public String errorMessage;
    public String data;
}
