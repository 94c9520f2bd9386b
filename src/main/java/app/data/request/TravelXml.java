/*
 * Builds XML strings that carry the local expenses table to a server. There are three message
 * shapes: a sync summary with ids and timestamps per row, a full export of selected rows by code,
 * and a single picture upload carrying an encrypted, Base64-encoded JPEG. Each public build method
 * creates an in-memory OutputStream that keeps every written byte as a char. It passes that stream
 * to a write method that drives an XmlSerializer, then returns the collected text, or "" when
 * serialization throws. Rows come from DbAdapter.getExpenses. Time, expense and km rows share one
 * table and are sorted into TimeEntries, ExpenseEntries and KmEntries groups by an entryType of
 * "Time", "" or "Km". Codes pass through formatCode before lookup and lose their hyphens on
 * output.
 */
package app.data.request;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class TravelXml {


    // Functions
    public static String formatCode(String code) {
        // Strips every hyphen, then re-inserts one hyphen before the last six characters when more
        // than ten remain. For example, "ABCD-1234-567890" becomes "ABCD1234567890" (14 chars),
        // which gives "ABCD1234-567890". A null code throws here.
        String result = code.replaceAll("-", "");
        if (result.length() > 10) {
            result = result.substring(0, result.length() - 6) + "-"
                    + result.substring(result.length() - 6);
        } else {
            // Short codes come back exactly as passed, hyphens included, not in their stripped
            // form. For example, "12-34" strips to 4 chars and is returned as "12-34".
            result = code;
        }
        return result;
    }

    /**
     * @param syncMode
     *            if true only entries not yet synchronized are exported, together with the last server stamp
     */
    public static String buildSyncXml(Context context, boolean syncMode) {

        // Builds serializer
        OutputStream stream = new OutputStream() {
            // Appends each written byte as one char. toString returns them in write order, and
            // that string is what the builder returns.
            private StringBuilder string = new StringBuilder();

            @Override
            public void write(int b) {
                this.string.append((char) b);
            }

            @Override
            public String toString() {
                return string.toString();
            }
        };
        // Returns "" if writeSyncXml hits any exception.
        return writeSyncXml(context, stream, syncMode);
    }

    public static String buildPictureXml(Context context, String pictureCode) {

        // Checked first because a missing file does not stop the message: the Picture node is then
        // written empty.
        final boolean fileExists = pictureExists(pictureCode);

        // Builds serializer
        OutputStream stream = new OutputStream() {
            // The same byte-to-char collector as in buildSyncXml.
            private StringBuilder string = new StringBuilder();

            @Override
            public void write(int b) {
                this.string.append((char) b);
            }

            @Override
            public String toString() {
                return string.toString();
            }
        };

        // Retrieve data from database
        RowList pictureData = new DbAdapter(context).getExpenses(formatCode(pictureCode),
                "byCode");

        // Stays "" when no row matches the code, when that row has no stampPic, or when
        // serialization throws.
        String result = "";
        // Only the first row returned for the code is used.
        if (pictureData.count() > 0) {
            final String timestamp = pictureData.getValue(0, "stampPic");
            // A row whose stampPic is empty produces no XML at all, even if the JPEG file exists.
            if (!timestamp.equals("")) {
                XmlSerializer serializer = Xml.newSerializer();
                try {
                    serializer.setOutput(stream, "UTF-8");

                    // Writes an XML declaration, with the encoding given to setOutput and
                    // standalone="no".
                    serializer.startDocument(null, Boolean.valueOf(false));
                    // Turns indentation off, so the whole document is one line with no whitespace
                    // between tags.
                    serializer.setFeature(
                            "http://xmlpull.org/v1/doc/features.html#indent-output",
                            false);

                    serializer.startTag(null, "Root");
                    serializer.startTag(null, "MTSetExpensesPicture");

                    serializer.startTag(null, "PictureExpenseEntries");
                    serializer.startTag(null, "Item");

                    String encoded = "";
                    // The file is read from the "MyTravel" folder under the formatCode name. Its
                    // bytes are encrypted with the cipher from AppSettings and then Base64-encoded
                    // into text.
                    if (fileExists) {
                        encoded = Base64Utils.encode(CryptoUtils.encryptBytes(
                                SecureFileStore.readBytesNested("MyTravel", formatCode(pictureCode) + ".jpeg"),
                                AppSettings.getCipher()));
                    }

                    serializer.startTag(null, "IdClient");
                    // Uses pictureCode exactly as passed, while the database lookup and the file
                    // name use formatCode(pictureCode).
                    serializer.text(pictureCode);
                    serializer.endTag(null, "IdClient");

                    serializer.startTag(null, "TimeStampClient");
                    serializer.text(timestamp);
                    serializer.endTag(null, "TimeStampClient");

                    serializer.startTag(null, "PictureType");
                    // The type is always sent as "jpg", while the stored file uses the ".jpeg"
                    // extension.
                    serializer.text("jpg");
                    serializer.endTag(null, "PictureType");

                    serializer.startTag(null, "Picture");
                    serializer.text(encoded);
                    serializer.endTag(null, "Picture");

                    serializer.endTag(null, "Item");
                    serializer.endTag(null, "PictureExpenseEntries");
                    serializer.endTag(null, "MTSetExpensesPicture");
                    serializer.endTag(null, "Root");
                    serializer.endDocument();
                    serializer.flush();

                    // Read only after flush, so every buffered byte has reached the collector.
                    result = stream.toString();
                    stream.close();
                } catch (Exception e) {
                }

            }

        }

        return result;
    }

    // Builds quoted, comma separated code lists for each entry type
    public static String buildEntriesXml(Context context, RowList timeEntries, RowList expenseEntries, RowList kmEntries) {
        // Each list becomes a quoted, comma-separated string of formatted codes, for example
        // ["A","B"] gives "'A', 'B'". An empty list gives "". Elements are cast to String, so each
        // entry must be a code string.
        String timeCodes = "";
        for (int i = 0; i < timeEntries.count(); i++) {
            timeCodes = timeCodes + (i == 0 ? "" : ", ") + "'"
                    + formatCode((String) timeEntries.get(i)) + "'";
        }
        String expenseCodes = "";
        for (int i = 0; i < expenseEntries.count(); i++) {
            expenseCodes = expenseCodes + (i == 0 ? "" : ", ") + "'"
                    + formatCode((String) expenseEntries.get(i)) + "'";
        }
        String kmCodes = "";
        for (int i = 0; i < kmEntries.count(); i++) {
            kmCodes = kmCodes + (i == 0 ? "" : ", ") + "'"
                    + formatCode((String) kmEntries.get(i)) + "'";
        }

        // Builds serializer
        OutputStream stream = new OutputStream() {
            private StringBuilder string = new StringBuilder();

            @Override
            public void write(int b) {
                this.string.append((char) b);
            }

            @Override
            public String toString() {
                return string.toString();
            }
        };
        // Each code list is later used only for its own group: timeCodes for TimeEntries,
        // expenseCodes for ExpenseEntries and kmCodes for KmEntries.
        return writeEntriesXml(context, stream, timeCodes, expenseCodes, kmCodes);
    }

    public static boolean pictureExists(String pictureCode) {
        // Builds the same folder and file name that buildPictureXml reads, joined with the
        // platform separator.
        return SecureFileStore.fileExistsNested("MyTravel" + File.separator
                + formatCode(pictureCode) + ".jpeg");
    }


    /**
     * In syncMode the rows come from the "notSyncronized" query and the last server timestamp from
     * LoginPrefs is included. Otherwise every row comes from "fullDatabase" and
     * LastTimeStampServer stays an empty element. Unlike the other builders, no XML declaration is
     * written.
     */
    public static String writeSyncXml(Context context, OutputStream stream, boolean syncMode) {
        String result = "";

        DbAdapter db = new DbAdapter(context);

        String flagField = "fullDatabase";
        if (syncMode) {
            flagField = "notSyncronized";
        }

        // A single query supplies all three groups. The type loop below scans every row three
        // times, and each row lands in at most one group.
        RowList data = db.getExpenses("", flagField);

        XmlSerializer serializer = Xml.newSerializer();

        try {
            serializer.setOutput(stream, "UTF-8");

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);

            serializer.startTag(null, "Root");
            serializer.startTag(null, "MTSyncronizeData");

            serializer.startTag(null, "LastTimeStampServer");
            if (syncMode) {
                serializer.text(LoginPrefs.getTravelLastTimeStamp(context));
            }
            serializer.endTag(null, "LastTimeStampServer");

            // Specify fields for each entry type
            RowList fieldsInfo = new RowList();

            // Time entries
            ParamMap fields = new ParamMap();
            // fieldNames and nodeNames are parallel lists: column k is written under node name k.
            // Both must keep the same length and order.
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|stampServer|stampClient", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|TimeStampServer|TimeStampClient", "|"));
            fieldsInfo.add(fields);

            // Expense entries with picture stamp
            fields = new ParamMap();
            // Only expense rows also report stampPic, as TimeStampPic.
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|stampServer|stampClient|stampPic", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|TimeStampServer|TimeStampClient|TimeStampPic", "|"));
            fieldsInfo.add(fields);

            // Km entries
            fields = new ParamMap();
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|stampServer|stampClient", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|TimeStampServer|TimeStampClient", "|"));
            fieldsInfo.add(fields);

            // i selects both the group tag and fieldsInfo.get(i), so the order 0 time, 1 expense,
            // 2 km must match the order in which fieldsInfo was filled.
            for (int i = 0; i < 3; i++) {
                String entryType;
                if (i == 0) {
                    entryType = "TimeEntries";
                } else if (i == 1) {
                    entryType = "ExpenseEntries";
                } else {
                    entryType = "KmEntries";
                }

                serializer.startTag(null, entryType);

                // Work on expenses table
                for (int j = 0; j < data.count(); j++) {
                    ParamMap entry = (ParamMap) data.get(j);
                    boolean timeEntry = false;
                    boolean expenseEntry = false;
                    boolean kmEntry = false;
                    // A row matches only the group whose index pairs with its entryType. Rows with
                    // any other entryType value are left out of all three groups.
                    if (entry.getString("entryType").equals("Time") && i == 0) {
                        timeEntry = true;
                        // Writes a log line only for rows whose idServer is "354". Output is
                        // unchanged.
                        if (entry.getString("idServer").equals("354")) {
                            Log.i("Time", entry.getString("idServer"));
                        }
                    } else if (entry.getString("entryType").equals("") && i == 1) {
                        expenseEntry = true;
                        if (entry.getString("idServer").equals("354")) {
                            Log.i("Exp", entry.getString("idServer"));
                        }
                    } else if (entry.getString("entryType").equals("Km") && i == 2) {
                        kmEntry = true;
                        if (entry.getString("idServer").equals("354")) {
                            Log.i("Km", entry.getString("idServer"));
                        }
                    }

                    if (timeEntry || expenseEntry || kmEntry) {
                        serializer.startTag(null, "Item");
                        RowList fieldNames = (RowList) ((ParamMap) fieldsInfo.get(i)).get("fieldNames");
                        RowList xmlNodes = (RowList) ((ParamMap) fieldsInfo.get(i)).get("nodeNames");
                        // Export fields application data for table entry
                        for (int k = 0; k < fieldNames.count(); k++) {
                            // Filter fields to export inside the xml
                            if (entry.containsKey(fieldNames.get(k))) {

                                String value = entry.getString((String) fieldNames.get(k));
                                if (fieldNames.get(k).equals("expenseCode")) {
                                    // Hyphens are stripped, so "ABCD1234-567890" goes out as
                                    // "ABCD1234567890".
                                    value = value.replaceAll("-", "");
                                }
                                if (((String) fieldNames.get(k)).startsWith("stamp")) {
                                    // Any empty stamp column is sent as "0001-01-01T00:00:00".
                                    value = defaultTimestamp(value);
                                }

                                serializer.startTag(null, (String) xmlNodes.get(k));
                                serializer.text(value);
                                serializer.endTag(null, (String) xmlNodes.get(k));
                            }
                        }

                        serializer.endTag(null, "Item");
                    }

                }

                // Recomputes the group name with the same index mapping used for startTag, so the
                // tags stay balanced.
                serializer.endTag(null, i == 0 ? "TimeEntries" : i == 1 ? "ExpenseEntries" : "KmEntries");
            }

            serializer.endTag(null, "MTSyncronizeData");
            serializer.endTag(null, "Root");
            serializer.flush();

            result = stream.toString();
            stream.close();
        } catch (Exception e) {
        }


        return result;
    }

    /**
     * Fetches each group separately with the "byCodeInList" query and that group's code list. A
     * returned row whose entryType does not match the group is skipped. The output is declared and
     * encoded as ISO-8859-1.
     */
    public static String writeEntriesXml(Context context, OutputStream stream, String timeCodes, String expenseCodes, String kmCodes) {

        String result = "";

        DbAdapter db = new DbAdapter(context);

        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(stream, "ISO-8859-1");
            serializer.startDocument("ISO-8859-1", Boolean.valueOf(false));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);

            serializer.startTag(null, "Root");
            serializer.startTag(null, "MTSetEntries");

            // Specify fields for each entry type
            RowList fieldsInfo = new RowList();

            // Time Entry
            ParamMap fields = new ParamMap();
            // Time rows export times and notes but no currency, payment or value fields.
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|projectCodeRef|categoryCodeRef|entryDate|startTime|endTime|totalTime|notes|stampServer|stampClient", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|ProjectCode|CategoryCode|EntryDate|StartTime|EndTime|TotalTime|Notes|TimeStampServer|TimeStampClient", "|"));
            fieldsInfo.add(fields);

            // Expense Entry
            fields = new ParamMap();
            // The last five columns, freeText19 through freeText15, map in that order to nodes
            // Protocollo, Fattura, PIva, CDC and Extra.
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|projectCodeRef|categoryCodeRef|currencyCodeRef|paymentCodeRef|entryDate|value|notes|stampServer|stampClient|stampPic|freeText19|freeText18|freeText17|freeText16|freeText15", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|ProjectCode|CategoryCode|CurrencyCode|PaymentCode|EntryDate|Value|Notes|TimeStampServer|TimeStampClient|TimeStampPic|Protocollo|Fattura|PIva|CDC|Extra", "|"));
            fieldsInfo.add(fields);

            // Km Entry
            fields = new ParamMap();
            // For km rows, categoryCodeRef is sent under the node VehicleCode.
            fields.put("fieldNames", RowList.splitToList("idServer|expenseCode|projectCodeRef|categoryCodeRef|entryDate|unitOfDistance|totalKm|yearlyDistance|route|mission|notes|stampServer|stampClient", "|"));
            fields.put("nodeNames", RowList.splitToList("IdServer|IdClient|ProjectCode|VehicleCode|EntryDate|UnitOfDistance|TotalDistance|YearlyDistance|Route|Mission|Notes|TimeStampServer|TimeStampClient", "|"));
            fieldsInfo.add(fields);

            for (int i = 0; i < 3; i++) {
                // Retrieve data from database
                RowList data = db.getExpenses((i == 0 ? timeCodes : i == 1 ? expenseCodes : kmCodes), "byCodeInList");

                String entryType;
                if (i == 0) {
                    entryType = "TimeEntries";
                } else if (i == 1) {
                    entryType = "ExpenseEntries";
                } else {
                    entryType = "KmEntries";
                }

                serializer.startTag(null, entryType);

                // Work on expenses table
                for (int j = 0; j < data.count(); j++) {
                    ParamMap entry = (ParamMap) data.get(j);
                    boolean timeEntry = false;
                    boolean expenseEntry = false;
                    boolean kmEntry = false;
                    if ((entry.getString("entryType").equals("Time") && i == 0)) {
                        timeEntry = true;
                    } else if ((entry.getString("entryType").equals("") && i == 1)) {
                        expenseEntry = true;
                    } else if ((entry.getString("entryType").equals("Km") && i == 2)) {
                        kmEntry = true;
                    }

                    if (timeEntry || expenseEntry || kmEntry) {
                        serializer.startTag(null, "Item");
                        RowList fieldNames = (RowList) ((ParamMap) fieldsInfo.get(i)).get("fieldNames");
                        RowList xmlNodes = (RowList) ((ParamMap) fieldsInfo.get(i)).get("nodeNames");
                        // Export fields application data for table entry
                        for (int k = 0; k < fieldNames.count(); k++) {
                            // Filter fields to export inside the xml
                            String fieldName = (String) fieldNames.get(k);
                            if (entry.containsKey(fieldName)) {

                                String value = entry.getString(fieldName);
                                // Blank or whitespace-only values produce no node at all, so an
                                // omitted node means an empty column.
                                if (!value.trim().equals("")) {

                                    if ("entryDate".equals(fieldName)) {
                                        // An 8-character value is split 4-2-2 with hyphens, for
                                        // example "12345678" gives "1234-56-78". Any other length
                                        // gives "", which is still written as an empty node.
                                        value = formatDate(value);
                                    }
                                    if ("startTime".equals(fieldName)) {
                                        // A 5-character "HH:mm" gains seconds, so "09:30" becomes
                                        // "09:30:00". Any other length, such as "9:30", becomes ""
                                        // and is still written as an empty node.
                                        value=value.length()==5?value+":00":"";
                                    }
                                    if ("endTime".equals(fieldName)) {
                                        value=value.length()==5?value+":00":"";
                                    }
                                    if ("totalTime".equals(fieldName)) {
                                        value=value.length()==5?value+":00":"";
                                    }
                                    if ("expenseCode".equals(fieldName)) {
                                        value = value.replaceAll("-", "");
                                    }
                                    if ("categoryCode".equals(fieldName)) {
                                        value = value.replaceAll("-", "");
                                    }
                                    if (fieldName.startsWith("stamp")) {
                                        value = defaultTimestamp(value);
                                    }
                                    if ("projectCodeRef".equals(fieldName)) {
                                        // Keeps only the text before the first hyphen, so
                                        // "P01-Main" becomes "P01". A value without a hyphen is
                                        // unchanged.
                                        value = value.split("-")[0];
                                    }
                                    if ("categoryCodeRef".equals(fieldName)) {
                                        value = value.split("-")[0];
                                    }
                                    if ("categoryCode".equals(fieldName)) {
                                        value = value.split("-")[0];
                                    }
                                    if ("currencyCodeRef".equals(fieldName)) {
                                        // Currency and payment references are cut at the first
                                        // hyphen in the same way.
                                        value = value.split("-")[0];
                                    }
                                    if ("paymentCodeRef".equals(fieldName)) {
                                        value = value.split("-")[0];
                                    }
                                    if (fieldNames.get(k).equals("expenseCode")) {
                                        value = value.replaceAll("-", "");
                                    }
                                    if (((String) fieldNames.get(k)).startsWith("stamp")) {
                                        value = defaultTimestamp(value);
                                    }
                                    if ("YearlyDistance".equals(fieldName)) {
                                        value = value.split(".")[0];
                                    }
                                    if ("TotalDistance".equals(fieldName)) {
                                        value = value.split(".")[0];
                                    }

                                    // The node name comes from the same index k as the column,
                                    // through the parallel nodeNames list.
                                    serializer.startTag(null, (String) xmlNodes.get(k));
                                    serializer.text(value);
                                    serializer.endTag(null, (String) xmlNodes.get(k));
                                }
                            }
                        }

                        serializer.endTag(null, "Item");
                    }

                }

                serializer.endTag(null, i == 0 ? "TimeEntries" : i == 1 ? "ExpenseEntries" : "KmEntries");
            }

            serializer.endTag(null, "MTSetEntries");
            serializer.endTag(null, "Root");
            // Closes the document opened by startDocument before flushing.
            serializer.endDocument();
            serializer.flush();

            result = stream.toString();
            stream.close();
        } catch (Exception e) {
        }


        return result;
    }

    // Turns yyyyMMdd into yyyy-MM-dd
    private static String formatDate(String value) {
        // Turns an 8-character yyyyMMdd string into yyyy-MM-dd and maps any other length to "".
        // For example, "12345678" gives "1234-56-78" and "1234567" gives "".
        return value.length()==8?value.substring(0,4)+"-"+value.substring(4,6)+"-"+value.substring(6):"";
    }

    // Sample xml function
    public static String buildSampleXml() {

        // Produces a fixed document that shows an empty element, an attribute, plain text and
        // nested elements. The text() calls escape the "<" and "&" in the child4 texts.
        String result = "";
        // Builds serializer
        OutputStream stream = new OutputStream() {
            private StringBuilder string = new StringBuilder();

            @Override
            public void write(int b) {
                this.string.append((char) b);
            }

            @Override
            public String toString() {
                return string.toString();
            }
        };
        XmlSerializer serializer = Xml.newSerializer();

        try {
            serializer.setOutput(stream, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(false));
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", false);

            serializer.startTag(null, "root");

            serializer.startTag(null, "child1");
            serializer.endTag(null, "child1");

            serializer.startTag(null, "child2");
            serializer.attribute(null, "attribute", "value");
            serializer.endTag(null, "child2");

            serializer.startTag(null, "child3");
            serializer.text("some text inside child3");
            serializer.endTag(null, "child3");

            serializer.startTag(null, "child4");

            serializer.startTag(null, "child4a");
            serializer.text("some text inside < ; child4a");
            serializer.endTag(null, "child4a");

            serializer.startTag(null, "child4b");
            serializer.text("some text inside & child4b");
            serializer.endTag(null, "child4b");

            serializer.endTag(null, "child4");

            serializer.endTag(null, "root");
            serializer.endDocument();
            serializer.flush();

            result = stream.toString();
            stream.close();
        } catch (Exception e) {
        }

        return result;
    }

    private static String defaultTimestamp(String value) {
        // Only the exact empty string is replaced with the fixed "0001-01-01T00:00:00". Whitespace
        // or any other value is returned unchanged.
        return value.equals("") ? "0001-01-01T00:00:00" : value;
    }


}
