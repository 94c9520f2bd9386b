/*
 * Runs one SOAP call off the main thread and reports the outcome to a Handler as a Bundle. Callers
 * set things up with init, showProgress, setHandler and setRequestFields before start2, because
 * the worker reads those fields and dismisses the dialog that showProgress creates. The worker
 * uses SoapClient to post and read and SoapResponseParser to parse. Each outcome builds one
 * message with the same keys, told apart by ExceptionErrType: empty on success, "IOException",
 * "Exception", or "No data retrieved." when no stream came back.
 */
package app.data.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

public class SoapRequestTask {
    Context context;
    Handler handler;
    String guid;
    String user;
    String password;
    String function;
    String param;
    String otherParam;
    ProgressDialog progressDialog;
    private String label = "";
    /**
     * Set before the worker starts and cleared at the end of its run, so start2 calls made while a
     * request is in flight are ignored.
     */
    private boolean running = false;
    private Thread workerThread;

    /**
     * Shows the dialog and starts a new thread on each call. The dialog must already exist from
     * showProgress, or show() throws NullPointerException.
     */
    private void runInBackground() {
        progressDialog.show();
        running = true;

        new Thread("WsClientLogin") {
            private String exceptionType;
            @Override
            public void run() {
                workerThread = currentThread();
                SoapClient soapClient = new SoapClient();
                // Only user, guid, function, param and otherParam go into the envelope; empty
                // strings fill the other positions, including the password.
                InputStream in = soapClient.postSoapRequest(user, "", "", guid, "", function, param,
                        otherParam, "", "", "");

                if (in != null) {
                    try {
                        // readStream closes the input stream, so the response can be read only
                        // once.
                        String stream = soapClient.readStream(in);

                        SoapResponseParser parser = new SoapResponseParser();
                        SoapResponse rsp = parser.parseResponse(stream);

                        // Dereferencing rsp throws NullPointerException when parsing failed or
                        // found no tracked element. The catch (Exception) branch then reports it
                        // with ExceptionErrType "Exception".
                        String bufsAr = rsp.data;

                        exceptionType = "";

                        Bundle b = new Bundle();
                        b.putString("RequestUser", user);
                        b.putString("RequestGuid", guid);
                        b.putString("RequestFunction", function);
                        b.putString("RequestParam", param);
                        b.putString("RequestOtherParam", otherParam);
                        // RequestPassword appears only in this success bundle; the failure bundles
                        // leave it out.
                        b.putString("RequestPassword", password);
                        b.putString("ResponseSoapString", stream);
                        // Parsed fields stay null when their element is missing from the response,
                        // so each one is replaced by an empty string for the receiver.
                        b.putString("ResponseErrCode", rsp.errorCode != null ? rsp.errorCode : "");
                        b.putString("ResponseErrTitle", rsp.errorTitle != null ? rsp.errorTitle : "");
                        b.putString("ResponseErrMessage", rsp.errorMessage != null ? rsp.errorMessage : "");
                        b.putString("ResponseData", rsp.data != null ? rsp.data : "");
                        b.putString("ExceptionErrMessage", "");
                        b.putString("ExceptionErrType", "");

                        Message message = new Message();
                        message.setData(b);
                        handler.sendMessage(message);
                    } catch (IOException x) {
                        exceptionType = "IOException";
                        Bundle b = new Bundle();
                        b.putString("RequestUser", user);
                        b.putString("RequestGuid", guid);
                        b.putString("RequestFunction", function);
                        b.putString("RequestParam", param);
                        b.putString("RequestOtherParam", otherParam);
                        b.putString("ResponseSoapString", "");
                        b.putString("ResponseErrCode", "");
                        b.putString("ResponseErrTitle", "");
                        b.putString("ResponseErrMessage", "");
                        b.putString("ResponseData", "");
                        // The exception message may be null, and the receiver then reads it back
                        // as null rather than as an empty string.
                        b.putString("ExceptionErrMessage", x.getMessage());
                        b.putString("ExceptionErrType", exceptionType);

                        Message message = new Message();
                        message.setData(b);
                        handler.sendMessage(message);
                    } catch (Exception w) {
                        exceptionType = "Exception";
                        Bundle b = new Bundle();
                        b.putString("RequestUser", user);
                        b.putString("RequestGuid", guid);
                        b.putString("RequestFunction", function);
                        b.putString("RequestParam", param);
                        b.putString("RequestOtherParam", otherParam);
                        b.putString("ResponseSoapString", "");
                        b.putString("ResponseErrCode", "");
                        b.putString("ResponseErrTitle", "");
                        b.putString("ResponseErrMessage", "");
                        b.putString("ResponseData", "");
                        b.putString("ExceptionErrMessage", w.getMessage());
                        b.putString("ExceptionErrType", exceptionType);

                        Message message = new Message();
                        message.setData(b);
                        handler.sendMessage(message);
                    }
                } else {
                    exceptionType = "No data retrieved.";
                    Bundle b = new Bundle();
                    b.putString("RequestUser", user);
                    b.putString("RequestGuid", guid);
                    b.putString("RequestFunction", function);
                    b.putString("RequestParam", param);
                    b.putString("RequestOtherParam", otherParam);
                    b.putString("ResponseSoapString", "");
                    b.putString("ResponseErrCode", "");
                    b.putString("ResponseErrTitle", "");
                    b.putString("ResponseErrMessage", "");
                    b.putString("ResponseData", "");
                    // Carries "No http connection" after a non-200 status, or an empty string when
                    // postSoapRequest caught an exception.
                    b.putString("ExceptionErrMessage", soapClient.getLastError());
                    b.putString("ExceptionErrType", exceptionType);

                    Message message = new Message();
                    message.setData(b);
                    handler.sendMessage(message);
                }

                // Runs after whichever branch sent the message, then clears running so that start2
                // can launch again.
                progressDialog.dismiss();

                running = false;
            }
        }.start();
    }

    public void start2(int id) {
        if (!running) {
            runInBackground();
        }
    }

    public void setOtherParam(String _param) {
        otherParam = _param;
    }

    public void setRequestFields(String _guid, String _user, String _function, String _param, String _password, String _other_param) {
        guid = _guid;
        user = _user;
        function = _function;
        param = _param;
        password = _password;
        otherParam = _other_param;
    }

    public void init(Context context, String _label) {
        this.context = context;
        label = _label;
    }

    public void showProgress(String _message) {
        // Needs the context from init. The dialog is cancelable, but cancelling it only hides it;
        // the worker still finishes and sends its message.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(_message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void setHandler(Handler _handler) {
        handler = _handler;
    }

}
