/*
 * Sends a receipt image to an OCR web service on a background thread and hands the extracted
 * fields back as a Bundle inside a Message posted to resultHandler. configure sets the confidence
 * thresholds and API key and clears the entered flags, and setResultHandler must be called before
 * startOcr because the worker sends to resultHandler with no null check. The mark methods set
 * flags that the worker reads while parsing, so values the user already typed are not offered
 * again. Each run posts one message, and its "errore" key is empty on success or holds the
 * exception text.
 */
package it.renvemex.MyPayRoll;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Handles request to OCR service provider
 */
public class ReceiptOcr {

    /**
     * Set by the mark methods and cleared by configure; amountEntered and dateEntered stop the
     * worker from putting the suggested amount and date into the Bundle.
     */
    boolean amountEntered, dateEntered, merchantEdited;
    /**
     * Compared with a strict greater-than, so a confidenceLevel equal to the threshold is
     * rejected; amountConfidenceThreshold also gates the currency and the date.
     */
    double amountConfidenceThreshold, countryConfidenceThreshold;
    String apiKey;
    byte[] imageData;
    /**
     * True from startOcr until the worker has sent its message.
     */
    private boolean running = false;
    Handler resultHandler;
    private Thread ocrThread;


    /**
     * Returns as soon as the thread starts; the result only arrives later through resultHandler.
     */
    public void startOcr(byte[] imageData){
        running = true;
        this.imageData = imageData;
        Thread th = new Thread("TravelOCR") {

            private String status;

            @Override
            public void run() {

                ocrThread = Thread.currentThread();

                status = "";

                Bundle b = new Bundle();
                // Pre-set to empty so receivers can test "errore" on every message; only the catch
                // block overwrites it.
                b.putString("errore", "");

                String imageString = Base64.encodeToString(ReceiptOcr.this.imageData, Base64.DEFAULT);

                URL url = null;
                try {
                    // The system property "mypayroll.ocr" overrides the endpoint, otherwise the
                    // built-in default is used.
                    url = new URL(System.getProperty("mypayroll.ocr", "https://api.taggun.io/api/receipt/v1/verbose/encoded"));

                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("POST");
                    httpConn.setRequestProperty("Content-Type", "application/json");
                    httpConn.setRequestProperty("Accept", "application/json");
                    httpConn.setRequestProperty("apikey", apiKey);
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);

                    JSONObject inputValues = new JSONObject();
                    inputValues.put("image", imageString);
                    inputValues.put("filename", "ReceiptOCR.jpg");
                    inputValues.put("contentType", "image/jpeg");

                    OutputStream os = httpConn.getOutputStream();
                    byte[] input = inputValues.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);

                    // getResponseCode sends the body and waits for the status; on an error status
                    // getInputStream throws, and that ends in the catch as "errore".
                    int responseCode = httpConn.getResponseCode();

                    System.out.println(responseCode);
                    StringBuilder response = new StringBuilder();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpConn.getInputStream(), "utf-8"));
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Trimmed lines are joined with no separator, which keeps the JSON valid
                        // because raw line breaks are not allowed inside JSON strings.
                        response.append(responseLine.trim());
                    }
                    System.out.println(response.toString());
                    JSONObject risposta = new JSONObject(response.toString());
                    JSONObject mJSONObject = new JSONObject();
                    if (risposta.has("totalAmount")) {
                        mJSONObject = risposta.getJSONObject("totalAmount");
                        if (mJSONObject.has("confidenceLevel") && mJSONObject.has("data")) {
                            double cl = mJSONObject.getDouble("confidenceLevel");
                            // Example: threshold 0.5, confidenceLevel 0.8, no amount entered, data
                            // 12.5 gives importoOCRScontrino "12.5", and importo becomes "12.500"
                            // in the default locale's number format.
                            if (!amountEntered && cl > amountConfidenceThreshold)
                                b.putString("importoOCRScontrino", String.valueOf(mJSONObject.getDouble("data")));
                            double amount = mJSONObject.getDouble("data");
                            DecimalFormat df = new DecimalFormat();
                            df.applyPattern("0.000");
                            b.putString("importo", df.format(amount));
                            b.putString("confidenceImporto", df.format(cl));
                        }
                        // valutaOCRScontrino needs the threshold, while currencyCodeUnchecked is
                        // stored whenever a currency code is present.
                        if (mJSONObject.has("confidenceLevel") && mJSONObject.has("currencyCode")) {
                            if (mJSONObject.getDouble("confidenceLevel") > amountConfidenceThreshold) {
                                b.putString("valutaOCRScontrino", mJSONObject.getString("currencyCode"));
                            }
                            b.putString("currencyCodeUnchecked", mJSONObject.getString("currencyCode"));
                        }
                    }
                    if (risposta.has("date")) {
                        mJSONObject = risposta.getJSONObject("date");
                        if (mJSONObject.has("confidenceLevel") && mJSONObject.has("data")) {
                            double cl = mJSONObject.getDouble("confidenceLevel");
                            // The date uses the amount threshold, not a separate one.
                            if (!dateEntered && cl > amountConfidenceThreshold)
                                b.putString("dataOCRScontrino", mJSONObject.getString("data"));
                        }
                    }
                    String piva = "";

                    if (risposta.has("entities") && risposta.getJSONObject("entities").has("merchantVerification") && risposta.getJSONObject("entities").getJSONObject("merchantVerification").has("data") && risposta.getJSONObject("entities").getJSONObject("merchantVerification").getJSONObject("data").has("verificationId")) {
                        piva = risposta.getJSONObject("entities").getJSONObject("merchantVerification").getJSONObject("data").getString("verificationId");
                        b.putString("piva", piva);
                    }

                    // When the country code exists, it overwrites "piva" with that code followed
                    // by verificationId; if verificationId was absent, only the code is stored.
                    if (risposta.has("entities") && risposta.getJSONObject("entities").has("merchantVerification") && risposta.getJSONObject("entities").getJSONObject("merchantVerification").has("data") && risposta.getJSONObject("entities").getJSONObject("merchantVerification").getJSONObject("data").has("vies") && risposta.getJSONObject("entities").getJSONObject("merchantVerification").getJSONObject("data").getJSONObject("vies").has("countryCode")) {
                        b.putString("piva", risposta.getJSONObject("entities").getJSONObject("merchantVerification").getJSONObject("data").getJSONObject("vies").getString("countryCode") + piva);
                    }

                    // getJSONObject throws when merchantCountryCode is missing, so "errore" is
                    // set, but the values already put in the Bundle are still sent.
                    mJSONObject = risposta.getJSONObject("merchantCountryCode");
                    double maxCountryConfidence = 0d;
                    // A missing or JSON-null level leaves 0, which never exceeds a non-negative
                    // threshold.
                    if (!mJSONObject.isNull("confidenceLevel"))
                        maxCountryConfidence = mJSONObject.getDouble("confidenceLevel");
                    if (maxCountryConfidence > countryConfidenceThreshold)
                        b.putString("nazione", mJSONObject.getJSONObject("data").getString("nazione"));

                } catch (Exception ex) {
                    b.putString("errore", ex.toString());
                }

                // Built after the try/catch, so a message is sent whether parsing succeeded or
                // not.
                Message msg = new Message();
                msg.setData(b);
                resultHandler.sendMessage(msg);
                running = false;
            }
        };
        th.start();
    }

    /**
     * Call before each new receipt, since it clears the flags that the mark methods set.
     */
    public void configure(double amountConfidenceThreshold, double countryConfidenceThreshold, String apiKey){
        this.amountEntered = false;
        this.dateEntered = false;
        this.merchantEdited = false;
        this.amountConfidenceThreshold = amountConfidenceThreshold;
        this.countryConfidenceThreshold = countryConfidenceThreshold;
        this.apiKey = apiKey;
    }

    public void markAmountEntered(){
        this.amountEntered = true;
    }

    public void markMerchantEdited(){
        this.merchantEdited = true;
    }

    public void markDateEntered(){
        this.dateEntered = true;
    }
    /**
     * Messages are handled on the looper this Handler is bound to, not on the OCR thread.
     */
    public void setResultHandler(Handler resultHandler){
        this.resultHandler = resultHandler;
    }

}
