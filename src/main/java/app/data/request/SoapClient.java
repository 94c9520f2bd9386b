/*
 * Sends one SOAP request over HTTP and returns the raw response body. postSoapRequest builds the
 * envelope, posts it to one of two endpoints and returns the response stream on status 200.
 * Otherwise it returns null and may leave a reason in lastError. readStream then turns that stream
 * into a string, and callers read getLastError on the same instance after a null.
 */
package app.data.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SoapClient {
    /**
     * Reset to empty at the start of each postSoapRequest. It holds "No http connection" only
     * after a non-200 status; a caught exception leaves it empty.
     */
    private String lastError = "";

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks and closes it in the finally block even when
     * a read fails. A null stream yields an empty string rather than an exception.
     */
    public String readStream(InputStream in) throws IOException {
        if (in != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    public String getLastError() {
        return lastError;
    }

    public InputStream postSoapRequest(String userName, String password, String newPassword, String guId,
                                       String loginPreFunction, String function, String param, String otherString,
                                       String loginPostFunction, String deviceMac, String deviceName) {

        try {
            lastError = "";

            // Tabs, carriage returns and line feeds become spaces so the values sit on one line in
            // the envelope; for example "a\r\nb" becomes "a  b" with two spaces. param and
            // otherString must be non-null, because a NullPointerException is not among the caught
            // exceptions.
            param = param.replaceAll("\t", " ");
            param = param.replaceAll("\r", " ");
            param = param.replaceAll("\n", " ");

            otherString = otherString.replaceAll("\t", " ");
            otherString = otherString.replaceAll("\r", " ");
            otherString = otherString.replaceAll("\n", " ");

            String soapString = "";
            soapString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
            soapString += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">";
            soapString += "<soap:Body>";
            soapString += "<Fun xmlns=\"https://service.example/myws\">";
            soapString += "<guid>" + guId + "</guid>";
            soapString += "<userName>" + userName + "</userName>";
            soapString += "<method>" + function + "</method>";
            soapString += "<params>" + param + "</params>";
            soapString += "<otherParams>" + otherString + "</otherParams>";
            soapString += "</Fun>";
            soapString += "</soap:Body>";
            soapString += "</soap:Envelope> ";

            // work on http or https
            if (!AppUtils.getDefaultValue().isEmpty()) {
                // This fixed plain-http endpoint is used whenever AppUtils.getDefaultValue()
                // returns a non-empty string; otherwise the second branch reads the endpoint from
                // a system property.
                URL url = new URL("http://test.example/myws/wsdata.asmx");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
                urlConnection.setRequestProperty("SOAPAction", "https://service.example/myws/Fun");
                // The length counts the bytes of the same getBytes() encoding that is written
                // below, so the header and the body agree.
                String clen = String.format("%d", soapString.getBytes().length);

                // Sets a process-wide property read by the HTTP stack, not an option of this one
                // connection.
                System.setProperty("http.keepAlive", "false");

                urlConnection.setRequestProperty("Content-Length", clen);

                // Must come before getOutputStream, which otherwise throws ProtocolException.
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(soapString.getBytes());

                // getResponseCode completes the request and reads the status. Only 200 counts, so
                // a 500 carrying a SOAP fault returns null with lastError set and the body unread.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return urlConnection.getInputStream();
                } else {
                    lastError = "No http connection";
                    return null;
                }
            } else {
                // the setting mypayroll.server points the app at another server, such as the stand-in
                URL url = new URL(System.getProperty("mypayroll.server", "https://service.example/myws/wsdata.asmx"));

                // The cast holds for http and https URLs alike, since HttpsURLConnection extends
                // HttpURLConnection, so the configured URL must use one of those schemes.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-type", "text/xml; charset=utf-8");
                urlConnection.setRequestProperty("SOAPAction", "https://service.example/myws/Fun");
                String clen = String.format("%d", soapString.getBytes().length);

                System.setProperty("http.keepAlive", "false");

                urlConnection.setRequestProperty("Content-Length", clen);

                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(soapString.getBytes());

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    return urlConnection.getInputStream();
                } else {
                    lastError = "No http connection";
                    return null;
                }
            }
        } catch (ProtocolException e) {
            // Exceptions are only printed; the method falls through to return null with lastError
            // still empty.
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
