/*
 * Runs one SOAP request for each incoming Intent on the IntentService worker thread and broadcasts
 * the outcome. It reads the request extras, passes them to SoapClient.postSoapRequest, parses the
 * reply with SoapResponseParser, and sends a broadcast whose action is the ServiceName extra plus
 * ".RESPONSE", restricted to this package. Each branch sets the same ten response keys, five from
 * the reply and five echoed from the request, so a receiver can read all of them without checking
 * which ones exist. An empty ExceptionErrType means the call succeeded.
 */
package it.renvemex.MyPayRoll;

import app.data.request.SoapClient;
import app.data.request.SoapResponse;
import app.data.request.SoapResponseParser;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

public class WsClientServiceClass extends IntentService {

    /**
     * Starts as the class name and is replaced by each Intent's "ServiceName" extra; if that extra
     * is absent it becomes null, and the action reads "null.RESPONSE".
     */
    public String serviceName = "";

    public WsClientServiceClass() {
        // The name passed to super names the worker thread that handles queued intents one at a
        // time.
        super(WsClientServiceClass.class.getName());
        serviceName = WsClientServiceClass.class.getName();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        serviceName             = workIntent.getStringExtra("ServiceName");
        String requestUser      = workIntent.getStringExtra("RequestUser");
        String requestGuid      = workIntent.getStringExtra("RequestGuid");
        String requestFunction  = workIntent.getStringExtra("RequestFunction");
        String requestParam     = workIntent.getStringExtra("RequestParam");
        String requestPassword  = workIntent.getStringExtra("RequestPassword");

        Intent broadcastIntent  = new Intent();
        broadcastIntent.setAction(serviceName + ".RESPONSE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers inside this app's package.
        broadcastIntent.setPackage(getPackageName());

        // The request extras are copied back unchanged so the receiver gets them with the result.
        broadcastIntent.putExtra("RequestUser", requestUser);
        broadcastIntent.putExtra("RequestGuid", requestGuid);
        broadcastIntent.putExtra("RequestFunction", requestFunction);
        broadcastIntent.putExtra("RequestParam", requestParam);
        broadcastIntent.putExtra("RequestPassword", requestPassword);

        SoapClient soapClient = new SoapClient();
        // The unused positional arguments are sent as empty strings; a null stream means no reply,
        // and getLastError then supplies the message.
        InputStream inputStream = soapClient.postSoapRequest(requestUser,
                "", "", requestGuid, "", requestFunction,
                requestParam, "", "", "","");

        if (inputStream != null) {
            try {
                String strResponse = soapClient.readStream(inputStream);
                SoapResponse soapResponse = new SoapResponseParser().parseResponse(strResponse);
                String data = soapResponse.data;

                broadcastIntent.putExtra("ResponseSoapString", strResponse);
                // Null fields become "" so receivers never get a null string for these keys.
                broadcastIntent.putExtra("ResponseErrCode",
                        soapResponse.errorCode != null ? soapResponse.errorCode : "");
                broadcastIntent.putExtra("ResponseErrTitle",
                        soapResponse.errorTitle != null ? soapResponse.errorTitle : "");
                broadcastIntent.putExtra("ResponseErrMessage",
                        soapResponse.errorMessage != null ? soapResponse.errorMessage : "");
                broadcastIntent.putExtra("ResponseData",
                        soapResponse.data != null ? soapResponse.data : "");

                // Empty exception fields mark success.
                broadcastIntent.putExtra("ExceptionErrMessage", "");
                broadcastIntent.putExtra("ExceptionErrType", "");
            } catch (IOException ex) {
                broadcastIntent.putExtra("ResponseSoapString", "");
                broadcastIntent.putExtra("ResponseErrCode", "");
                broadcastIntent.putExtra("ResponseErrTitle", "");
                broadcastIntent.putExtra("ResponseErrMessage", "");
                broadcastIntent.putExtra("ResponseData", "");
                broadcastIntent.putExtra("ExceptionErrMessage", ex.getMessage());
                broadcastIntent.putExtra("ExceptionErrType", "IOException");
            } catch (Exception ex) {
                broadcastIntent.putExtra("ResponseSoapString", "");
                broadcastIntent.putExtra("ResponseErrCode", "");
                broadcastIntent.putExtra("ResponseErrTitle", "");
                broadcastIntent.putExtra("ResponseErrMessage", "");
                broadcastIntent.putExtra("ResponseData", "");

                broadcastIntent.putExtra("ExceptionErrMessage", ex.getMessage());
                broadcastIntent.putExtra("ExceptionErrType", "Exception");
            }
        } else {
            broadcastIntent.putExtra("ResponseSoapString", "");
            broadcastIntent.putExtra("ResponseErrCode", "");
            broadcastIntent.putExtra("ResponseErrTitle", "");
            broadcastIntent.putExtra("ResponseErrMessage", "");
            broadcastIntent.putExtra("ResponseData", "");

            broadcastIntent.putExtra("ExceptionErrMessage", soapClient.getLastError());
            // Here the type holds descriptive text, not an exception class name.
            broadcastIntent.putExtra("ExceptionErrType", "No data retrieved.");
        }

        // Sent exactly once per handled Intent, whatever the outcome.
        sendBroadcast(broadcastIntent);
    }
}
