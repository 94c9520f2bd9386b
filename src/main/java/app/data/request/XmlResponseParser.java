/*
 * Turns an XML web-service response into a flat ParamMap of strings and row lists, or, for many
 * calls, into an encrypted file on device storage. parseResponse parses the text with the DOM,
 * picks a handler by the numeric apiCall code, and that handler either encrypts the serialized
 * element with AppSettings.getCipher() and hands it to SecureFileStore (when needOutput is true)
 * or flattens chosen children into values through putNamedChildren and collectItems. Every handler
 * writes into the shared values map and the dataLoaded flag, both reset at the start of each
 * parseResponse call, so callers read getValues() and isDataLoaded() only after parsing returns.
 * The login handler also writes SharedPreferences and sets the cipher that AppSettings.getCipher()
 * returns afterwards.
 */
package app.data.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance holds the result of the most recent parseResponse call only; calling parseResponse
 * again discards the previous map contents and flag before anything new is read.
 */
public class XmlResponseParser {

    /**
     * Single output map for all handlers; keys depend on the apiCall handled, and row lists always
     * come in threes: a key, the same key plus Dict and the same key plus Pipe.
     */
    private final ParamMap values;
    /**
     * True once a handler has either written its encrypted file or flattened a non-empty element
     * into values; stays false when the expected element is missing, empty or a save fails.
     */
    private boolean dataLoaded;
    /**
     * Assigned at the start of parseResponse and read only by the login handler to open
     * SharedPreferences.
     */
    private Context context;

    /**
     * The map is created before delegating because parseResponse clears it and every handler
     * writes into it; exceptions raised while parsing are caught inside parseResponse, so
     * construction always completes and the outcome is read through isDataLoaded.
     */
    public XmlResponseParser(Context context, String xmlString, int apiCall, boolean needOutput) {
        values = new ParamMap();
        parseResponse(context, xmlString, apiCall, needOutput);
    }

    /**
     * Handles the Documents element. With isContainer true the whole element's XML is encrypted
     * and written to the Anagrafiche folder as documentstemp.xml or documents.xml, chosen by
     * temporary; otherwise the element is flattened into values for direct display.
     */
    private void parseDocuments(Node node, boolean isContainer, boolean temporary)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Whitespace between tags counts as a child text node in the DOM, so an element holding
        // only line breaks still passes this check; only a truly empty element such as
        // <Documents/> is skipped, leaving dataLoaded unchanged.
        if (node.getChildNodes().getLength() > 0) {
            // The serialized element is stored under documents in both branches, so callers can
            // read the raw markup even when it was also written to a file.
            values.put("documents", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("documents")) {

                    try {
                        // Encryption and the write sit in one try; any failure is swallowed and
                        // the dataLoaded assignment after it is skipped, which is the only signal
                        // the caller gets that no file was written.
                        SecureFileStore.saveStringNested("Anagrafiche", temporary ? "documentstemp.xml" : "documents.xml", CryptoUtils.encryptString(values.getString("documents"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // An Items child is kept as XML under the key Items, but the rows below are taken
                // from Item elements sitting directly under Documents, not inside Items.
                putNamedChildren(node,new String[] {"Items"}, false);
                // Writes itemsArray, itemsArrayDict and itemsArrayPipe, one entry per direct Item
                // child.
                collectItems(node, "Item", "itemsArray", false);
                dataLoaded = true;
            }
        }
    }

    /**
     * Same file-or-flatten pattern for the FutureIncr element, saved as futuriScatti.xml in the
     * aumenti folder. Unlike parseDocuments, flattening walks into each Items child and takes the
     * Item rows found there, so Item elements placed directly under FutureIncr are ignored.
     */
    private void parseFutureRaises (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("futuriScatti", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("futuriScatti")) {

                    try {
                        SecureFileStore.saveStringNested("aumenti", "futuriScatti.xml", CryptoUtils.encryptString(values.getString("futuriScatti"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // Every child named Items is processed; if there are several, each later one
                // overwrites the Items and itemsArray keys written by the previous one, so only
                // the last survives.
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        // This looks for an Items element nested inside the current Items child;
                        // the key Items is written only when such a nested element exists.
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles getFromURL responses with no file branch: the whole element goes under file, the URL
     * child's text under URL, and a Buttons child yields Button rows under buttonsArray,
     * buttonsArrayDict and buttonsArrayPipe.
     */
    private void parseFileFromUrl(Node node)
            throws CloneNotSupportedException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("file",nodeToXml(node));
            // With text mode, URL is stored only when its first child is a text node; an empty
            // <URL/> leaves the key absent.
            putNamedChildren(node,new String[]{"URL"},true);

            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals("Buttons")) {
                    // As with Items elsewhere, this stores a Buttons element nested inside
                    // Buttons, not the Buttons child itself.
                    putNamedChildren(node.getChildNodes().item(i),new String[]{"Buttons"},false);
                    collectItems(node.getChildNodes().item(i), "Button", "buttonsArray", false);
                }
            }
            dataLoaded = true;
        }
    }

    /**
     * Handles the Logs element: saved encrypted into the Logs folder as logstemp.xml or logs.xml
     * depending on temporary, or flattened from Items children into itemsArray rows.
     */
    private void parseLogs (Node node, boolean isContainer, boolean temporary)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("logs", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("logs")) {

                    try {
                        SecureFileStore.saveStringNested("Logs", temporary ? "logstemp.xml" : "logs.xml", CryptoUtils.encryptString(values.getString("logs"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the login Root element. It copies a fixed set of text fields plus the Rapporti XML
     * into values, creates a per-user directory named after the lowercased CodiceFiscale, collects
     * ItemContratto rows, persists some fields to SharedPreferences, installs the returned Cipher
     * through AppSettings and, when Rapporti and CodiceFiscale are both present, writes Rapporti
     * encrypted under that user's Anagrafiche folder. Unlike other handlers it does not first
     * check for children.
     */
    private void saveLoginSettings(Node node) throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Each field is stored only when its first child is a text node, so an empty element such
        // as <Guid/> leaves the key absent rather than mapping it to an empty string; later
        // containsKey checks rely on that.
        putNamedChildren(node,new String[] {"Cognome","Nome","CodiceFiscale","DataScadenzaPassword","Cipher","InstantButton","ResetDeviceData","ResetUserData","Contratto","Brevetti","NoteLegali","Guid","DeviceCode","DeviceAuthToken","DefaultAzienda","DefaultTipoRapporto","WcfStatus","OtpAlternativeChanel","OtpChanel","DomandaSegreta","Domande","BioRevoke","BioDisable","Menu2FAToken","RapportiUT","RapportiCount"},true);
        // Rapporti is kept as serialized XML rather than text because it is encrypted and saved
        // whole further down.
        putNamedChildren(node,new String[] {"Rapporti"},false);

        // context must already be set; parseResponse assigns it before dispatching here.
        SharedPreferences prefs = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The directory name is the lowercased CodiceFiscale, for example ABC1 becomes abc1; the
        // rapporti.xml save below lowercases the same value for its folder prefix, so both must
        // keep using the same transformation.
        if (values.containsKey("CodiceFiscale") == true && SecureFileStore.fileExistsRoot(values.getString("CodiceFiscale").toLowerCase()) == false){
            SecureFileStore.createDirectory(values.getString("CodiceFiscale").toLowerCase());
        }

        if (values.hasValue("Cipher")) {
            values.put("Cipher", "CIPHER_KEY_PLACEHOLDER");
        }

        // ItemContratto rows are read from a Contratti child and stored under contrattiItemArray
        // and its Dict and Pipe companions.
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            if ("Contratti".equals(node.getChildNodes().item(i).getNodeName())) {
                collectItems(node.getChildNodes().item(i), "ItemContratto", "contrattiItemArray", false);
            }
        }

        // Contratto, Brevetti and NoteLegali are written only when present, so a response that
        // omits them keeps whatever preference values were saved before.
        if (values.containsKey("Contratto"))
            editor.putString("Contratto", values.get("Contratto").toString());
        if (values.containsKey("Brevetti"))
            editor.putString("Brevetti", values.get("Brevetti").toString());
        if (values.containsKey("NoteLegali"))
            editor.putString("NoteLegali", values.get("NoteLegali").toString());

        // RapportiCount and RapportiUT are removed when absent, so a value from an earlier login
        // never survives a response that omits it.
        if (values.containsKey("RapportiCount"))
            editor.putString("RapportiCount", values.get("RapportiCount").toString());
        else
            editor.remove("RapportiCount");
        if (values.containsKey("RapportiUT"))
            editor.putString("RapportiUT", values.get("RapportiUT").toString());
        else
            editor.remove("RapportiUT");

        // commit writes synchronously, so the preferences are stored before the cipher and file
        // steps below run; a failed commit is not checked.
        editor.commit();

        // setCipher must run before the encryption below, because the key used there is read back
        // from AppSettings.
        if (values.containsKey("Cipher")) {
            AppSettings.setCipher(values.get("Cipher").toString());

            if (values.containsKey("Rapporti") && values.containsKey("CodiceFiscale")){

                try {
                    // Whatever setCipher just received is returned here and used as the encryption
                    // key for rapporti.xml.
                    String userId = AppSettings.getCipher();
                    String toSave = CryptoUtils.encryptString(values.getString("Rapporti"), userId);
                    // The folder is the lowercased CodiceFiscale, the platform separator and
                    // Anagrafiche, for example abc1/Anagrafiche; this save goes through
                    // saveStringInternal rather than the nested helper the other handlers use.
                    SecureFileStore.saveStringInternal(values.getString("CodiceFiscale").toLowerCase() + File.separator + "Anagrafiche", "rapporti.xml", toSave);

                    // Marks success of the rapporti.xml write; a swallowed failure leaves the flag
                    // false unless the version check below sets it.
                    dataLoaded = true;
                } catch (Exception e) {
                }
            }
        }

        // The app version string is parsed as a double and compared with 3: 3.1 gives true and
        // marks the login loaded even without a saved file, while 3 or 3.0 gives false. A
        // non-numeric version throws NumberFormatException, which reaches the catch in
        // parseResponse.
        if(Double.parseDouble(AppSettings.getAppVersion()) > 3){
            dataLoaded = true;
        }
    }

    /**
     * Handles MenuRapporti: saved encrypted as menuRapporti.xml through saveStringSubfolder into
     * Anagrafiche, or flattened into a list of Rapporto rows.
     */
    private void parseMenuRapporti (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("MenuRapporti", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("MenuRapporti")) {

                    try {
                        SecureFileStore.saveStringSubfolder("Anagrafiche", "menuRapporti.xml", CryptoUtils.encryptString(values.getString("MenuRapporti"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // Text mode puts each Rapporto's own text in rapportiArray, while
                // rapportiArrayDict and rapportiArrayPipe are still built from its child elements.
                collectItems(node, "Rapporto", "rapportiArray", true);
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the Menu element: saved encrypted as menu2.xml through saveStringSubfolder, or
     * flattened into the Items XML and the Item rows found directly under Menu.
     */
    private void parseMenu (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("menu", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("menu")) {

                    try {
                        SecureFileStore.saveStringSubfolder("Anagrafiche", "menu2.xml", CryptoUtils.encryptString(values.getString("menu"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                putNamedChildren(node,new String[] {"Items"},false);
                collectItems(node, "Item", "itemsArray", false);

                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the Mod730 element: saved encrypted in the mod730 folder as mod730.xml, or flattened
     * from its Items children into itemsArray rows.
     */
    private void parseMod730 (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("mod730", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("mod730")) {

                    try {
                        SecureFileStore.saveStringNested("mod730", "mod730.xml", CryptoUtils.encryptString(values.getString("mod730"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the MyPlanner element: saved encrypted as myplannertemp.xml or myplanner.xml
     * depending on temporary, or flattened from its Items children.
     */
    private void parseMyPlanner (Node node, boolean isContainer, boolean temporary)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("myPlanner", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("myPlanner")) {

                    try {
                        SecureFileStore.saveStringNested("MyPlanner", temporary ? "myplannertemp.xml" : "myplanner.xml", CryptoUtils.encryptString(values.getString("myPlanner"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles one net-gross lookup table whose file name the caller supplies, for example
     * municipalities.xml. Flattening keeps only rows, using each Item's own text as its itemsArray
     * entry; no Items key is stored.
     */
    private void parseNetGrossTable (Node node, boolean isContainer, String fileName)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("nettoLordoTable", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("nettoLordoTable")) {

                    try {
                        SecureFileStore.saveStringNested("NettoLordo", fileName, CryptoUtils.encryptString(values.getString("nettoLordoTable"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        // Text mode here means itemsArray holds each Item's leading text, while
                        // Dict and Pipe still come from its child elements.
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", true);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles NetGrossSimulation: saved encrypted as nettoLordo.xml, or flattened into the Head
     * fields as text plus the Item rows of the Items child.
     */
    private void parseNetGross (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("nettoLordo", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("nettoLordo")) {

                    try {
                        SecureFileStore.saveStringNested("NettoLordo", "nettoLordo.xml", CryptoUtils.encryptString(values.getString("nettoLordo"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // These names are looked up among the children of Head only, not among the
                // children of NetGrossSimulation itself.
                String[] fieldsToStore = new String[] {"CID","Employee","Contract","ContractDesc","Level","LevelDesc","Qualification","QualificationDesc","INPSQualification","INPSQualificationDesc","FamilyDeduction","FamilyDeductionDesc","Province","ProvinceDesc","Municipality","MunicipalityDesc","PartTimePercentual","PensionFund"};

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    String nNode = node.getChildNodes().item(i).getNodeName();
                    // Head and Items are tested independently in one pass, so their order among
                    // the children does not matter.
                    if (nNode.equals("Head")) {
                        putNamedChildren(node.getChildNodes().item(i),fieldsToStore,true);
                    }
                    if (nNode.equals("Items")) {
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }

                dataLoaded = true;
            }
        }
    }

    /**
     * Handles NetGrossTables, which carries several lookup tables at once: saved encrypted as
     * nettolordoana.xml, or flattened so each listed table gets its own row keys.
     */
    private void parseNetGrossTables (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("nettoLordoTables", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("nettoLordoTables")) {
                    try {
                        SecureFileStore.saveStringNested("NettoLordo", "nettolordoana.xml", CryptoUtils.encryptString(values.getString("nettoLordoTables"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                String[] fieldsToStore = new String[] {        "ContractsTable"
                        ,"ContractLevels"
                        ,"Qualifications"
                        ,"INPSQualifications"
                        ,"FamilyDeductions"
                        ,"Provinces"
                        ,"Municipalities"};

                // The name list is built once outside the loop and matched exactly against each
                // child name; whitespace children never match.
                List<String> fieldsList = new ArrayList<String>(Arrays.asList(fieldsToStore));
                String nNode;

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    nNode = node.getChildNodes().item(i).getNodeName();
                    if (fieldsList.contains(nNode)) {
                        // The key is the table name plus ItemsArray, for example a Provinces child
                        // gives ProvincesItemsArray, ProvincesItemsArrayDict and
                        // ProvincesItemsArrayPipe.
                        collectItems(node.getChildNodes().item(i), "Item", nNode + "ItemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the News element: saved encrypted into Anagrafiche as newstemp.xml or news.xml, or
     * flattened into the Items XML and the Item rows sitting directly under News.
     */
    private void parseNews (Node node, boolean isContainer, boolean temporary)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("news", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("news")) {

                    try {
                        SecureFileStore.saveStringNested("Anagrafiche", temporary ? "newstemp.xml" : "news.xml", CryptoUtils.encryptString(values.getString("news"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                putNamedChildren(node,new String[]{"Items"},false);
                collectItems(node, "Item", "itemsArray", false);
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles ForeclosuresMortages: shares the pignoramenti key with parseForeclosures but saves
     * to pignoramentiDetail.xml, so the two results do not overwrite each other on disk.
     */
    private void parseForeclosuresMortgages(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("pignoramenti", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("pignoramenti")) {

                    try {
                        SecureFileStore.saveStringNested("pignoramenti", "pignoramentiDetail.xml", CryptoUtils.encryptString(values.getString("pignoramenti"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i), new String[]{"Items"}, false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles Foreclosures: saved encrypted as pignoramenti.xml in the pignoramenti folder, or
     * flattened from its Items children.
     */
    private void parseForeclosures (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("pignoramenti", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("pignoramenti")) {

                    try {
                        SecureFileStore.saveStringNested("pignoramenti", "pignoramenti.xml", CryptoUtils.encryptString(values.getString("pignoramenti"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles PwdQuestions with no file branch: the DefaultQuestion text and the Item rows of a
     * Questions child end up in values.
     */
    private void parsePwdQuestions(Node node)
            throws CloneNotSupportedException {
        // questions is written before the children check, so even an empty PwdQuestions element
        // leaves a value behind while dataLoaded stays false.
        values.put("questions",nodeToXml(node));
        if (node.getChildNodes().getLength() > 0) {
            putNamedChildren(node,new String[]{"DefaultQuestion"},true);

            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals("Questions")) {
                    // Rows come from Item elements inside Questions; Item elements elsewhere are
                    // ignored.
                    collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                }
            }
            dataLoaded = true;
        }
    }

    /**
     * Handles Rapporti with no file branch: the element's XML under rapporti, a nested Rapporti
     * child as XML, and each direct Rapporto child as an XML row under itemsArray.
     */
    private void parseRapporti(Node node, boolean rapportiIniziali)
            throws CloneNotSupportedException{
        if (node.getChildNodes().getLength() > 0) {
            values.put("rapporti",nodeToXml(node));
            putNamedChildren(node,new String[]{"Rapporti"},false);

            collectItems(node, "Rapporto", "itemsArray", false);
            dataLoaded = true;
        }
    }

    /**
     * Handles HistoricalIncr: saved encrypted as storicoScatti.xml in the aumenti folder next to
     * the contractual and future files, or flattened from its Items children.
     */
    private void parseHistoricalIncr (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("storicoScatti", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("storicoScatti")) {

                    try {
                        SecureFileStore.saveStringNested("aumenti", "storicoScatti.xml", CryptoUtils.encryptString(values.getString("storicoScatti"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the setSurvey reply: allMsg keeps the full XML and OK and Message are stored as
     * their text.
     */
    private void parseMessage(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            values.put("allMsg", nodeToXml(node));
            putNamedChildren(node, new String[] {"OK", "Message"}, true);
            dataLoaded = true;
        }
    }

    /**
     * Handles getSurvey: saved encrypted as survey.xml in the Temp folder, or flattened into the
     * listed text fields plus the Item rows of an Answers child.
     */
    private void parseSurvey(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("getSurvey", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("getSurvey")) {

                    try {
                        SecureFileStore.saveStringNested("Temp", "survey.xml", CryptoUtils.encryptString(values.getString("getSurvey"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // These fields are read from the survey element's direct children only; a field
                // wrapped in another element is not found.
                putNamedChildren(node, new String[]{"Description","Key","Title","SubTitle","Action","Params","Enabled","Answer","Image","FileExtension","CellType","SaveDocument","FileName","Date","Month"}, true);

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Answers")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[]{"Answers"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }

                dataLoaded = true;
            }
        }
    }

    /**
     * Handles MTSyncronizeData: saved encrypted as mtSyncronizeData.xml in the Travel folder, or
     * flattened into status fields plus a row set for every entries block in every list.
     */
    private void parseMtSyncronizeData(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("mtSyncronizeData", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("mtSyncronizeData")) {
                    try {
                        SecureFileStore.saveStringNested("Travel", "mtSyncronizeData.xml", CryptoUtils.encryptString(values.getString("mtSyncronizeData"), AppSettings.getCipher()));
                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // Status fields are stored as text, so an empty <DeleteAllKmData/> leaves its key
                // absent rather than false.
                String[] fieldsToStore = new String[] {"Response","LastTimeStampServer","DeleteAllAuxData","DeleteAllTimeData","DeleteAllExpensesData","DeleteAllKmData"};
                putNamedChildren(node,fieldsToStore,true);
                String nNode;

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    nNode = node.getChildNodes().item(i).getNodeName();

                    // Pipes around the name make this an exact match: InsertList matches, while a
                    // child named Insert does not, because |Insert| does not occur in the string.
                    if ("|UploadList|InsertList|UpdateList|DeleteList|PhysicalDeleteList|ResponseList|SqlList|".contains("|" + nNode + "|"))
                    {
                        // Each list present sets the string true under its own name, so a caller
                        // can tell an empty <InsertList/> from a missing one even though the empty
                        // list produces no rows.
                        values.put(nNode, "true");

                        for (int e = 0; e < node.getChildNodes().item(i).getChildNodes().getLength(); e++) {
                            String entriesNode = node.getChildNodes().item(i).getChildNodes().item(e).getNodeName();

                            // The entries name is checked without surrounding pipes, so any
                            // substring of the list passes, for example TimeEntries and also the
                            // bare name Entries; #text never occurs in the string and is skipped.
                            if ("|ProjectEntries|CdcEntries|TimeTypeEntries|CategoryEntries|PaymentEntries|CurrencyEntries|VehiclesEntries|TimeEntries|KmEntries|ExpenseEntries|PictureExpenseEntries|SqlCommands|".contains(entriesNode)) {
                                // Rows use each Item's own text; keys join list and block names,
                                // for example TimeEntries inside InsertList gives
                                // itemsArray-InsertList-TimeEntries plus its Dict and Pipe keys.
                                collectItems(node.getChildNodes().item(i).getChildNodes().item(e), "Item", "itemsArray-" + nNode + "-" + entriesNode, true);
                            }
                        }
                    }
                    // Set inside the loop, so it becomes true on the first pass whatever that
                    // child is; the loop always runs because the node has children.
                    dataLoaded = true;
                }
            }
        }
    }

    /**
     * Handles MTSetEntries: saved encrypted as mtSetEntries.xml, or flattened so each entries
     * block gets its own row keys.
     */
    private void parseMtSetEntries(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("mtSetEntries", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("mtSetEntries")) {

                    try {
                        SecureFileStore.saveStringNested("Travel", "mtSetEntries.xml", CryptoUtils.encryptString(values.getString("mtSetEntries"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                String nNode;

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    nNode = node.getChildNodes().item(i).getNodeName();

                    // Matched as a substring of the pipe list, as in the synchronize handler.
                    if ("|TimeEntries|KmEntries|ExpenseEntries|".contains(nNode))
                    {
                        // Rows use each Item's own text, keyed per block, for example
                        // itemsArray-KmEntries with its Dict and Pipe keys.
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray-" + nNode, true);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles MTSetExpensesPictureResponse: saved encrypted in the Travel folder, or flattened
     * from the Item rows of a ResponseList child.
     */
    private void parseMtSetExpensesPictureResponse(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("mtSetExpensesPictureResponse", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("mtSetExpensesPictureResponse")) {

                    try {
                        SecureFileStore.saveStringNested("Travel", "mtSetExpensesPictureResponse.xml", CryptoUtils.encryptString(values.getString("mtSetExpensesPictureResponse"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("ResponseList")) {
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles KeyValuePair: saved encrypted as kvptable.xml in the Temp folder, or flattened from
     * its Items children.
     */
    private void parseKeyValuePairs (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("kvptable", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("kvptable")) {

                    try {
                        SecureFileStore.saveStringNested("Temp", "kvptable.xml", CryptoUtils.encryptString(values.getString("kvptable"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles UniversalTableType: saved encrypted as universaltable.xml in the Temp folder, or
     * flattened into many configuration fields as text plus the Item rows of an Items child.
     */
    private void parseUniversalTable (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("universaltable", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("universaltable")) {

                    try {
                        SecureFileStore.saveStringNested("Temp", "universaltable.xml", CryptoUtils.encryptString(values.getString("universaltable"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                // All of these are read as text from direct children; names are case-sensitive,
                // and any field not present in the response keeps no key.
                String[] fieldsToStore = new String[] {"SubmitButtonCaption","CancelButtonCaption","SubmitWsAction","SubmitWsParamsKeys","SubmitWsParamOthersKeys"
                        ,"SubmitWsAppliesEncoding","SubmitWsSupportRefresh","DeleteButtonCaption","DeleteConfirmationAlert","SelectAllButton"
                        ,"SubmitWsInAnotherUnivTableType","SubmitWsInAnotherUnivTableWithTitle","SubmitInDelegate","CustomCommandAfterParsing","CustomCommandParamAfterParsing"
                        ,"AlertAfterParsing","CloseViewAfterParsing","WeakGuid","HeaderViewType","HeaderViewContent","HeaderViewHeight","HeaderViewTitle","HRDirect"};

                putNamedChildren(node,fieldsToStore,true);

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles WeakLoginFunctions with no file branch: WeakGuid and InstantButtonRevoke as text and
     * the Item rows of an Items child.
     */
    private void parseWeakLoginFunctions (Node node) throws CloneNotSupportedException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("WeakLoginFunctions", nodeToXml(node));

            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                putNamedChildren(node,new String[]{"WeakGuid","InstantButtonRevoke"},true);

                if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                    putNamedChildren(node.getChildNodes().item(i),new String[]{"Items"},false);
                    collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                }
            }

            dataLoaded = true;
        }
    }

    /**
     * Turns every direct child named nodeName into one row and stores three parallel views of the
     * rows: arrayKey holds each row's text or XML, arrayKey plus Dict holds a map of the row's
     * child values, and arrayKey plus Pipe holds the row's child texts joined with a pipe. Callers
     * pick whichever view their screen needs.
     */
    private void collectItems(Node node, String nodeName, String arrayKey, boolean useNodeValue)
            throws CloneNotSupportedException {
        // itemsList gets one entry per row, itemsPipeList one joined string per row and itemsDict
        // one map per row, while items is a scratch map reused on every pass.
        RowList itemsList = new RowList();
        RowList itemsPipeList = new RowList();
        ParamMap items = new ParamMap();
        RowList itemsDict = new RowList();
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            // Only direct children whose name equals nodeName become rows; deeper descendants and
            // whitespace text nodes are ignored.
            if (node.getChildNodes().item(i).getNodeName().equals(nodeName)) {
                try {
                    // For a row written without whitespace such as <Item><A>1</A></Item>, text
                    // mode yields the empty string because Item's first child is an element, while
                    // XML mode yields <Item><A>1</A></Item>.
                    if (useNodeValue) {
                        itemsList.add(getTextValue(node.getChildNodes().item(i)));
                    }
                    else
                        itemsList.add(nodeToXml(node.getChildNodes().item(i)));
                } catch (Exception e) {
                }

                // Clearing and refilling the scratch map lets each pass see only this row's
                // children; the clone below keeps rows from sharing one map object.
                items.clear();
                // Keys are child names with their text, for example
                // <Item><Id>7</Id><Name>abc</Name></Item> gives Id 7 and Name abc; a repeated
                // child name keeps the last value.
                items.putAll(collectChildren(node.getChildNodes().item(i), true));
                // The same children as XML go under the extra key ParserXmlDictionary, so each row
                // carries both plain values and the markup of each field.
                items.put("ParserXmlDictionary", collectChildren(node.getChildNodes().item(i), false));

                itemsDict.add(items.clone());

                // One joined line per row, for example 7|abc for the row above.
                itemsPipeList.add(joinChildren("|", node.getChildNodes().item(i), true));
            }
        }

        // Each key is written only when at least one row matched, so a missing key means zero
        // rows, and a value stored earlier in the same parse under that key is left in place.
        if (itemsList.toArray().length > 0) {
            values.put(arrayKey, itemsList.clone());
        }

        if (itemsDict.toArray().length > 0) {
            values.put(arrayKey + "Dict", itemsDict.clone());
        }

        if (itemsPipeList.toArray().length > 0) {
            values.put(arrayKey + "Pipe", itemsPipeList.clone());
        }
    }

    /**
     * Returns the value of the node's first child when that child is a text node, otherwise the
     * empty string, and swallows any exception into the same empty result. Because parseResponse
     * normalizes the document, adjacent text pieces are merged, so <A>12<B/>3</A> gives 12, the
     * text before the first nested element.
     */
    public static String getTextValue(Node node) {
        String textValue = "";
        try {
            if (node.hasChildNodes() && node.getFirstChild().getNodeName() == "#text") {
                textValue = node.getFirstChild().getNodeValue();
            }
        } catch (Exception e) {
        }
        return textValue;
    }

    /**
     * Rebuilds a compact XML string from names, text and structure only: element nodes become
     * <name>children</name>, the document node becomes a UTF-8 declaration followed by its
     * children, and text is escaped through TextUtils.htmlEncode. Attributes are never written,
     * since only names and child nodes are read. For example <A> newline <B>x&y</B> newline </A>
     * becomes <A><B>x&amp;y</B></A>.
     */
    public static String nodeToXml(Node node) {
        int type = node.getNodeType();
        StringBuilder out = new StringBuilder();
        // Escaping keeps characters such as & and < from breaking the rebuilt markup when it is
        // later parsed or encrypted and saved.
        if (type == Node.TEXT_NODE) {
            out.append(TextUtils.htmlEncode(node.getNodeValue()));
        } else {
            if(type != Node.DOCUMENT_NODE)
                out.append("<" + node.getNodeName() + ">");
            else
                out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            NodeList children = node.getChildNodes();
            int len = children.getLength();
            // A lone text child is kept, so <B>x</B> keeps x, while mixed content such as
            // <B>x<C/>y</B> loses both text pieces and becomes <B><C></C></B>.
            for (int i = 0; i < len; i++) {
                Node n = children.item(i);
                // text nodes are kept only when they are the single child
                if(children.getLength()>1 && n.getNodeName() == "#text")
                    continue;
                String temp = nodeToXml(n);
                out.append(temp);
            }
            if(type  != Node.DOCUMENT_NODE)
                out.append("</" + node.getNodeName() + ">");
        }
        return out.toString();
    }

    /**
     * Maps every direct child's name to its text, or to its XML when useText is false. Whitespace
     * text nodes are children too, so the map can gain a #text key, mapped to the empty string in
     * text mode because a text node has no children, or to the escaped whitespace otherwise. A
     * repeated child name keeps the last one.
     */
    private ParamMap collectChildren(Node node, boolean useText) {

        ParamMap items = new ParamMap();

        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            try {
                String key = node.getChildNodes().item(i).getNodeName();
                if (useText)
                    items.put(key, getTextValue(node.getChildNodes().item(i)));
                else
                    items.put(key, nodeToXml(node.getChildNodes().item(i)));
            } catch (Exception e) {
            }
        }

        return items;
    }

    /**
     * Joins the text or XML of every non-text child with itemSeparator. The separator is added
     * only once the result is non-empty, so leading empty values leave no trace: <A/>, <B>2</B>,
     * <C>3</C> give 2|3, while an empty middle value is kept, as <A>1</A>, <B/>, <C>3</C> give
     * 1||3.
     */
    private String joinChildren(String itemSeparator, Node node, boolean useText) {
        String stringRes = "";
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            if ("#text".equals(node.getChildNodes().item(i).getNodeName())) {
                continue;
            } else {
                if (!"".equals(stringRes))
                    stringRes += itemSeparator;
            }
            try {
                if (useText)
                    stringRes += getTextValue(node.getChildNodes().item(i));
                else
                    stringRes += nodeToXml(node.getChildNodes().item(i));
            } catch (Exception e) {
            }
        }
        return stringRes;
    }

    /**
     * Copies direct children whose names are in fieldsToStore into values under their own names.
     * In text mode a child is stored only if its first child is a text node, so empty elements and
     * elements starting with a nested element leave the key untouched; otherwise the child's full
     * XML is stored. A name seen twice overwrites the earlier value, including values from earlier
     * calls in the same parse.
     */
    private void putNamedChildren(Node node, String[] fieldsToStore, boolean useText) {

        NodeList childrenList = node.getChildNodes();
        for (int i = 0; i < childrenList.getLength(); i++) {
            Node sNode = childrenList.item(i);

            String nName = sNode.getNodeName();
            List<String> fieldsList = new ArrayList<String>(Arrays.asList(fieldsToStore));
            if (fieldsList.contains(nName)) {
                if (useText)
                {
                    if (sNode.hasChildNodes() && sNode.getFirstChild().getNodeName() == "#text")
                        values.put(nName, sNode.getFirstChild().getNodeValue());
                }
                else
                {
                    values.put(nName, nodeToXml(sNode));
                }
            }
        }
    }

    /**
     * Handles the setFamilyCheck reply in the same shape as parseMessage: full XML under allMsg,
     * OK and Message as text.
     */
    private void parseFamilyCheckMessage(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            values.put("allMsg", nodeToXml(node));
            putNamedChildren(node, new String[] {"OK", "Message"}, true);
            dataLoaded = true;
        }
    }

    /**
     * Handles a picker list such as FamilyTypes: saved encrypted in the Temp folder under the
     * caller's fileName, or flattened from its Items children. Callers that force flattening pass
     * an empty fileName, which is then never read.
     */
    private void parsePicker(Node node, boolean isContainer, String fileName)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("Picker", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("Picker")) {

                    try {
                        SecureFileStore.saveStringNested("Temp", fileName, CryptoUtils.encryptString(values.getString("Picker"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles FamilyChecks: saved encrypted as assegniFamiliari.xml in the Temp folder, or
     * flattened from its Items children.
     */
    private void parseFamilyChecks(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("assegni", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("assegni")) {

                    try {
                        SecureFileStore.saveStringNested("Temp", "assegniFamiliari.xml", CryptoUtils.encryptString(values.getString("assegni"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles ContractualIncr: saved encrypted as aumentiContrattuali.xml in the aumenti folder,
     * or flattened from its Items children.
     */
    private void parseContractualIncr(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("aumentiContrattuali", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("aumentiContrattuali")) {

                    try {
                        SecureFileStore.saveStringNested("aumenti", "aumentiContrattuali.xml", CryptoUtils.encryptString(values.getString("aumentiContrattuali"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles a Month element with no file branch: a list of display fields as text, the Contents
     * child as XML, and rows built from Contents elements nested inside Contents.
     */
    private void parseMonthContents(Node node)
            throws CloneNotSupportedException {
        if (node.getChildNodes().getLength() > 0) {

            // Subtitle and SubTitle are both listed because names are case-sensitive; each matches
            // only its own spelling.
            putNamedChildren(node,new String[]{"Key","Title","Subtitle","Action","Params","CellType","ItemType","SubTitle","IconType","fileName","Inputs","PlannedOutputs","RealOutputs","OutputsDifference","Outputs","Saving"},true);
            // The top-level Contents XML stored here is replaced in the loop below when that child
            // holds a nested Contents element.
            putNamedChildren(node,new String[] {"Contents"},false);

            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals("Contents")) {
                    putNamedChildren(node.getChildNodes().item(i),new String[] {"Contents"},false);
                    // Rows are Contents elements inside Contents, not Item elements as in most
                    // other handlers.
                    collectItems(node.getChildNodes().item(i), "Contents", "itemsArray", false);
                }
            }

            dataLoaded = true;
        }
    }

    /**
     * Handles FamilyBudgetYearSummary. Year as text and Month as XML are stored before branching,
     * so they are in values whichever path runs; the file path saves the whole element under a
     * name derived from Year, the other path collects Month rows from a Months child.
     */
    private void parseFamilyBudgetYear(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("budget", nodeToXml(node));
            putNamedChildren(node,new String[]{"Year"},true);
            putNamedChildren(node,new String[]{"Month"},false);

            if (isContainer)
            {
                // The save is gated on Year rather than on budget, because the file name is built
                // from it; a response without Year text is neither saved nor marked loaded.
                if (values.containsKey("Year")) {
                    try {
                        String toSave = CryptoUtils.encryptString(values.getString("budget"), AppSettings.getCipher());
                        // The file name is budget followed by Year as formatted by getNumberString
                        // and .xml, in the Budget folder.
                        SecureFileStore.saveStringNested("Budget", "budget" + values.getNumberString("Year") + ".xml", toSave);
                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Months")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Month"},false);
                        // Rows here are Month elements inside Months, stored under itemsArray.
                        collectItems(node.getChildNodes().item(i), "Month", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Stores a few display fields of the first FamilyChecks element as text; there is no file
     * branch and no rows.
     */
    private void parseFamilyCheckItems(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            putNamedChildren(node, new String[] {"Key","Title","Subtitle","Action","Params"}, true);
            dataLoaded = true;
        }
    }

    /**
     * Stores the display fields of the first Item element in the document as text, one item per
     * response.
     */
    private void parseItemRows(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            putNamedChildren(node, new String[] {"Key","Title","Subtitle","Action","Params","CellType","ItemType","SubTitle","IconType","fileName","Group","GroupTitle","Planned","Real","Editable","IsTotal"}, true);
            dataLoaded = true;
        }
    }

    /**
     * Handles FamilyBudgetMonth: Year and Month as text and Contents as XML are stored first; the
     * file path names the file after Month, the other path takes Item rows from the Contents
     * child.
     */
    private void parseFamilyBudgetMonth(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("budget", nodeToXml(node));
            putNamedChildren(node,new String[]{"Year","Month"},true);
            putNamedChildren(node,new String[]{"Contents"},false);

            if (isContainer)
            {
                // Without Month text there is no file name, so nothing is saved and the flag stays
                // false.
                if (values.containsKey("Month")) {

                    try {
                        String toSave = CryptoUtils.encryptString(values.getString("budget"), AppSettings.getCipher());
                        SecureFileStore.saveStringNested("Budget", "budget" + values.getNumberString("Month") + ".xml", toSave);
                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Contents")) {
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles familyBudgetSummary: saved encrypted as budget.xml in the Budget folder, or
     * flattened into the Items XML plus the Item rows sitting directly under the summary element.
     */
    private void parseFamilyBudgetSummary(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("budget", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("budget")) {

                    try {
                        SecureFileStore.saveStringNested("Budget", "budget.xml", CryptoUtils.encryptString(values.getString("budget"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {

                    }
                }
                putNamedChildren(node,new String[] {"Items"},false);
                collectItems(node, "Item", "itemsArray", false);

                dataLoaded = true;
            }
        }
    }

    /**
     * Handles PayRollSlips: saved encrypted into Anagrafiche under one of four file names, or
     * flattened into the Items XML and the Item rows found directly under the element.
     */
    private void parsePayRollSlips (Node node, boolean isContainer, boolean unprocessed, boolean dynamic)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("buste",nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("buste")) {
                    try {
                        String toSave = CryptoUtils.encryptString(values.getString("buste"), AppSettings.getCipher());
                        // unprocessed and dynamic combine into four names, buste.xml,
                        // bustetemp.xml, bustedyn.xml and bustedyntemp.xml; for example the call
                        // that passes both true writes bustedyntemp.xml.
                        String dynSuffix = dynamic ? "dyn" : "";
                        SecureFileStore.saveStringNested("Anagrafiche", unprocessed ? "buste" + dynSuffix + "temp.xml" : "buste" + dynSuffix + ".xml", toSave);

                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                putNamedChildren(node,new String[] {"Items"},false);
                collectItems(node, "Item", "itemsArray", false);
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles the Root element of a voices response with no file branch: the whole element under
     * VoicesPay and Item rows taken from a VoicesPay child.
     */
    private void parseVoicesPay(Node node)
            throws CloneNotSupportedException {
        // Written before the children check, so an empty Root still leaves VoicesPay in values
        // while dataLoaded stays false.
        values.put("VoicesPay", nodeToXml(node));
        if (node.getChildNodes().getLength() > 0) {

            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                if (node.getChildNodes().item(i).getNodeName().equals("VoicesPay")) {
                    collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                }
            }
            dataLoaded = true;
        }
    }

    /**
     * Handles the SendCommunication reply; unlike the other message handlers OK and Message are
     * stored as XML, so callers receive <OK>...</OK> markup rather than the bare text.
     */
    private void parseSendCommunication(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            values.put("allMsg", nodeToXml(node));
            putNamedChildren(node, new String[] {"OK", "Message"}, false);
            dataLoaded = true;
        }
    }

    /**
     * Handles Communications: saved encrypted under the communnications key, folder and file name
     * exactly as spelled here, or flattened from its Items children.
     */
    private void parseCommunications (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("communnications", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("communnications")) {

                    try {
                        SecureFileStore.saveStringNested("communnications", "communnications.xml", CryptoUtils.encryptString(values.getString("communnications"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles Contracts: saved encrypted as contracts.xml in Anagrafiche, or flattened from its
     * Items children.
     */
    private void parseContracts (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("contracts", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("contracts")) {

                    try {
                        SecureFileStore.saveStringNested("Anagrafiche", "contracts.xml", CryptoUtils.encryptString(values.getString("contracts"), AppSettings.getCipher()));

                        dataLoaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            else
            {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles a Partecipante element with no file branch: every listed field is copied as text,
     * and fields absent from the response get no key.
     */
    private void parseParticipant(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            String[] fieldsToStore;
            fieldsToStore = new String[] {"IdPartecipazioneCorso","Azienda","Filiale","TipoRisorsa","CodRisorsa","IdCorso","CodCorso","CodCorsoPiano","StatoCorso","TitoloCorso","DescrizioneCorso","Nome","Cognome","AziendaDesc","InizioCorso","FineCorso","OraInizioCorso","OraFineCorso","CodiceFiscale","Immagine","Note","UrlCorso","TellAFriendMsg","TellAFriendSubject","Indirizzo","ComeArrivare","GpsLat","GpsLong","Extra01","Extra02","Extra03","Extra04","Extra05","Extra06","Extra07","Extra08","Extra09"};

            putNamedChildren(node,fieldsToStore,true);
            dataLoaded = true;
        }
    }

    /**
     * Handles getCurrenciesExchange: saved encrypted as currencies.xml in the MyTravel folder, or
     * flattened into the Date text plus the Item rows of an Items child.
     */
    private void parseCurrencies(Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("currencies",nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("currencies")) {

                    try {
                        SecureFileStore.saveStringNested("MyTravel", "currencies.xml", CryptoUtils.encryptString(values.getString("currencies"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                putNamedChildren(node,new String[]{"Date"},true);

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if (node.getChildNodes().item(i).getNodeName().equals("Items")) {
                        putNamedChildren(node.getChildNodes().item(i),new String[] {"Items"},false);
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Handles Dashboard: saved encrypted as dashboard.xml in the Dashboard folder, or flattened
     * into HRDirect text, Items XML and Item rows taken either from an Items child or from Item
     * elements placed directly under Dashboard.
     */
    private void parseDashboard (Node node, boolean isContainer)
            throws CloneNotSupportedException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (node.getChildNodes().getLength() > 0) {
            values.put("dashboard", nodeToXml(node));

            if (isContainer)
            {
                if (values.containsKey("dashboard")) {

                    try {
                        SecureFileStore.saveStringNested("Dashboard", "dashboard.xml", CryptoUtils.encryptString(values.getString("dashboard"), AppSettings.getCipher()));
                        dataLoaded = true;
                    }
                    catch (Exception e) {
                    }
                }
            }
            else
            {
                putNamedChildren(node,new String[]{"HRDirect"},true);
                putNamedChildren(node,new String[]{"Items"},false);

                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    if ("Items".equals(node.getChildNodes().item(i).getNodeName())) {
                        collectItems(node.getChildNodes().item(i), "Item", "itemsArray", false);
                    }

                    // A direct Item child switches to collecting rows from the Dashboard element
                    // itself and ends the loop; rows collected earlier from an Items child are
                    // overwritten under the same keys.
                    if ("Item".equals(node.getChildNodes().item(i).getNodeName())) {
                        collectItems(node, "Item", "itemsArray", false);
                        break;
                    }
                }
                dataLoaded = true;
            }
        }
    }

    /**
     * Parses xmlString and dispatches on apiCall. Codes in the first list expect a response
     * wrapped in a Root element and look up a named child of it; all other codes fetch their
     * element from anywhere in the document by tag name. needOutput is passed through as the
     * choice between saving an encrypted file and flattening into values, except where a call
     * passes false to force flattening. Unknown codes leave values empty and dataLoaded false.
     */
    public void parseResponse(Context context, String xmlString, int apiCall, boolean needOutput) {

        // Reset first so a reused instance never reports a previous call's data; any failure below
        // leaves an empty map and dataLoaded false.
        dataLoaded = false;
        this.context = context;
        values.clear();

        try
        {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The string becomes bytes with the platform default charset before the parser reads
            // it.
            InputStream is = new ByteArrayInputStream(xmlString.getBytes());
            Document doc = dBuilder.parse(is);

            // normalize merges adjacent text nodes and drops empty ones, which lets getTextValue
            // and putNamedChildren read a field's whole text from its first child.
            doc.getDocumentElement().normalize();

            // responses wrapped in a single Root element
            if (apiCall == 100 ||  //login
                    apiCall == 210 || //menu
                    apiCall == 600 ||  //bustapaga
                    apiCall == 601 ||  //bustapaga temp
                    apiCall == 602 ||  //bustapagadinamica
                    apiCall == 603 ||  //bustapagadinamica temp
                    apiCall == 800 ||  //familybudget
                    apiCall == 830 ||  //familybudgetyear
                    apiCall == 700 ||  //news
                    apiCall == 701 ||  //news temp
                    apiCall == 900 ||  //documenti
                    apiCall == 901 ||  //documenti temp
                    apiCall == 880 ||  //familybudgetmonth
                    apiCall == 890 ||  //set file url
                    apiCall == 930 ||  //getfamilychecks+types
                    apiCall == 960 ||  //sfc response
                    apiCall == 970 ||  //mod730
                    apiCall == 1005 ||  //aumenti contrattuali
                    apiCall == 1015 ||  //storico aumenti
                    apiCall == 1025 ||  //futuri aumenti
                    apiCall == 1040 || //foreclosures
                    apiCall == 1060 || //foreclosures mortgages
                    apiCall == 1080 || //communications
                    apiCall == 1110 || //MyPlanner
                    apiCall == 1120 || //MyPlanner temp
                    apiCall == 1210 || //dashboard
                    apiCall == 1310 ||
                    apiCall == 1340 ||
                    apiCall == 1350 ||
                    apiCall == 110 ||
                    apiCall == 1400 || //getContractList
                    apiCall == 1500 ||
                    apiCall == 1710 || //getlogs
                    apiCall == 1720 || //getlogs temp
                    apiCall == 1600 || //GetNetGrossSimulation
                    apiCall == 1620 || //GetNetGrossTables
                    apiCall == 1655 || //GetContractsLevels
                    apiCall == 1665 || //GetINPSQualification
                    apiCall == 1645 || //GetMunicipalities
                    apiCall == 1810 || //getSurvey
                    apiCall == 1830 || //setSurvey
                    apiCall == 1950 || //getCurrenciesExchange
                    apiCall == 2010 || //UniversalTableType
                    apiCall == 2030 || //KeyValuePair
                    apiCall == 1100 || //SendCommunication
                    apiCall == 3000 || //MTSyncronizeData
                    apiCall == 3050 || //MTSetEntries
                    apiCall == 3070 || //MTSetExpensesPictureResponse
                    apiCall == 5300 || //Partecipante
                    apiCall == 5710) //WeakLoginFunctions
            {
                // getElementsByTagName searches the whole document, so exactly one Root element
                // must exist anywhere; a nested second Root makes the count two and nothing is
                // parsed.
                NodeList nRoot = doc.getElementsByTagName("Root");
                if (nRoot.getLength() == 1) {
                    Node root = nRoot.item(0);

                    // Login uses Root itself rather than a named child, and runs before the other
                    // checks, which cannot match code 100.
                    if (apiCall == 100)
                        saveLoginSettings(root);

                    // Only the first PayRollSlips child is handled; 601 selects the temp file
                    // name, and the last argument false selects the non-dynamic names.
                    if (apiCall == 600 || apiCall == 601) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("PayRollSlips")) {
                                parsePayRollSlips(root.getChildNodes().item(i), needOutput, apiCall == 601, false);
                                break;
                            }
                        }
                    }
                    // Same as above with the dynamic names; 603 selects the temp variant.
                    if (apiCall == 602 || apiCall == 603) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("PayRollSlips")) {
                                parsePayRollSlips(root.getChildNodes().item(i), needOutput, apiCall == 603, true);
                                break;
                            }
                        }
                    }

                    if (apiCall == 930)
                    {
                        // The three sub-results are tracked separately because FamilyChecks,
                        // FamilyTypes and FamilyTypes2 each go to their own file in one response.
                        boolean dataLoaded1 = false;
                        boolean dataLoaded2 = false;
                        boolean dataLoaded3 = false;

                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("FamilyChecks"))
                            {
                                parseFamilyChecks(root.getChildNodes().item(i), needOutput);
                                // Each snapshot copies the shared flag right after its parser
                                // runs; a child element that is missing leaves its snapshot false.
                                dataLoaded1 = this.dataLoaded;
                            }

                            if (root.getChildNodes().item(i).getNodeName().equals("FamilyTypes"))
                            {
                                parsePicker(root.getChildNodes().item(i), needOutput, "assegniFamiliariTypes.xml");
                                dataLoaded2 = this.dataLoaded;
                            }

                            if (root.getChildNodes().item(i).getNodeName().equals("FamilyTypes2"))
                            {
                                parsePicker(root.getChildNodes().item(i), needOutput, "assegniFamiliariTypes2.xml");
                                dataLoaded3 = this.dataLoaded;
                            }
                        }

                        // All three snapshots must be true for this assignment to run.
                        if (dataLoaded1 && dataLoaded2 && dataLoaded3)
                            dataLoaded = true;
                    }

                    if (apiCall == 700 || apiCall == 701) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("News")) {
                                // 701 selects newstemp.xml.
                                parseNews(root.getChildNodes().item(i), needOutput, apiCall == 701);
                                break;
                            }
                        }
                    }

                    if (apiCall == 900 || apiCall == 901) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Documents")) {
                                // 901 selects documentstemp.xml.
                                parseDocuments(root.getChildNodes().item(i), needOutput, apiCall == 901);
                                break;
                            }
                        }
                    }

                    if (apiCall == 890) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("getFromURL")) {
                                parseFileFromUrl(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }

                    if (apiCall == 1005) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("ContractualIncr")) {
                                parseContractualIncr(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1015) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("HistoricalIncr")) {
                                parseHistoricalIncr(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1025) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("FutureIncr")) {
                                parseFutureRaises(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1040) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Foreclosures")) {
                                parseForeclosures(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1080) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Communications")) {
                                parseCommunications(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1060) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("ForeclosuresMortages")) {
                                parseForeclosuresMortgages(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 970) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Mod730")) {
                                parseMod730(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1110 || apiCall == 1120) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("MyPlanner")) {
                                // 1120 selects myplannertemp.xml.
                                parseMyPlanner(root.getChildNodes().item(i), needOutput, apiCall == 1120);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1710 || apiCall == 1720) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Logs")) {
                                // 1720 selects logstemp.xml.
                                parseLogs(root.getChildNodes().item(i), needOutput, apiCall == 1720);
                                break;
                            }
                        }
                    }
                    // Whichever of Menu and MenuRapporti comes first among Root's children is
                    // parsed and the loop stops, so a response carrying both handles only the
                    // first.
                    if (apiCall == 210) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Menu")) {
                                parseMenu(root.getChildNodes().item(i), needOutput);
                                break;
                            }

                            if (root.getChildNodes().item(i).getNodeName().equals("MenuRapporti")) {
                                parseMenuRapporti(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1210) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Dashboard")) {
                                parseDashboard(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }
                    if (apiCall == 1400) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Contracts")) {
                                parseContracts(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 960) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("setFamilyCheck")) {
                                parseFamilyCheckMessage(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }

                    if (apiCall == 1100) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("SendCommunication")) {
                                parseSendCommunication(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }

                    if (apiCall == 800) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("familyBudgetSummary")) {
                                parseFamilyBudgetSummary(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 830) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("FamilyBudgetYearSummary")) {
                                parseFamilyBudgetYear(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 880) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("FamilyBudgetMonth")) {
                                parseFamilyBudgetMonth(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1600) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("NetGrossSimulation")) {
                                parseNetGross(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1620) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("NetGrossTables")) {
                                parseNetGrossTables(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1645) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Municipalities")) {
                                // The three lookup tables share one handler and differ only in
                                // element name and file name.
                                parseNetGrossTable(root.getChildNodes().item(i), needOutput, "municipalities.xml");
                                break;
                            }
                        }
                    }

                    if (apiCall == 1665) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("INPSQualifications")) {
                                parseNetGrossTable(root.getChildNodes().item(i), needOutput, "inpsqualifications.xml");
                                break;
                            }
                        }
                    }

                    if (apiCall == 1655) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("ContractLevels")) {
                                parseNetGrossTable(root.getChildNodes().item(i), needOutput, "contractlevels.xml");
                                break;
                            }
                        }
                    }

                    if (apiCall == 1810) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("getSurvey")) {
                                parseSurvey(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 1830) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("setSurvey")) {
                                // The setSurvey reply is treated as a plain OK and Message result.
                                parseMessage(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }

                    if (apiCall == 1950) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("getCurrenciesExchange")) {
                                parseCurrencies(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 2010) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("UniversalTableType")) {
                                parseUniversalTable(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 2030) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("KeyValuePair")) {
                                parseKeyValuePairs(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 3000) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("MTSyncronizeData")) {
                                parseMtSyncronizeData(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 3050) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("MTSetEntries")) {
                                parseMtSetEntries(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 3070) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("MTSetExpensesPictureResponse")) {
                                parseMtSetExpensesPictureResponse(root.getChildNodes().item(i), needOutput);
                                break;
                            }
                        }
                    }

                    if (apiCall == 5300) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("Partecipante")) {
                                parseParticipant(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }

                    if (apiCall == 5710) {
                        for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                            if (root.getChildNodes().item(i).getNodeName().equals("WeakLoginFunctions")) {
                                parseWeakLoginFunctions(root.getChildNodes().item(i));
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // other responses are looked up directly by tag name
                if (apiCall == 1220)
                    parseDashboard(doc.getElementsByTagName("Dashboard").item(0).getLastChild(), needOutput);

                // MenuRapporti is preferred; Menu is parsed only when no MenuRapporti element
                // exists anywhere in the document.
                if (apiCall == 200) {
                    NodeList menuRapporti = doc.getElementsByTagName("MenuRapporti");
                    if (menuRapporti.getLength() > 0) {
                        parseMenuRapporti(menuRapporti.item(0), needOutput);
                    } else {
                        NodeList menu = doc.getElementsByTagName("Menu");
                        if (menu.getLength() > 0)
                            parseMenu(menu.item(0), needOutput);
                    }
                }

                // Each of these lookups takes item(0), the first match in document order; when the
                // tag is absent item returns null and the handler's first call on it throws
                // NullPointerException, caught below, leaving dataLoaded false.
                if (apiCall == 500)
                    parseRapporti(doc.getElementsByTagName("Rapporti").item(0), needOutput);

                if (apiCall == 710)
                    parseNews(doc.getElementsByTagName("News").item(0), needOutput, false);

                // 610 always uses the non-temp, non-dynamic file name.
                if (apiCall == 610)
                    parsePayRollSlips(doc.getElementsByTagName("PayRollSlips").item(0), needOutput, false, false);

                // 611 uses the dynamic name, never the temp one.
                if (apiCall == 611)
                    parsePayRollSlips(doc.getElementsByTagName("PayRollSlips").item(0), needOutput, false, true);

                if (apiCall == 910)
                    parseDocuments(doc.getElementsByTagName("Documents").item(0), needOutput, false);

                if (apiCall == 1000)
                    parseContractualIncr(doc.getElementsByTagName("ContractualIncr").item(0), needOutput);

                if (apiCall == 1010)
                    parseHistoricalIncr(doc.getElementsByTagName("HistoricalIncr").item(0), needOutput);

                if (apiCall == 1020)
                    parseFutureRaises(doc.getElementsByTagName("FutureIncr").item(0), needOutput);

                if (apiCall == 1050)
                    parseForeclosures(doc.getElementsByTagName("Foreclosures").item(0), needOutput);

                if (apiCall == 1090)
                    parseCommunications(doc.getElementsByTagName("Communications").item(0), needOutput);

                if (apiCall == 1070)
                    parseForeclosuresMortgages(doc.getElementsByTagName("ForeclosuresMortages").item(0), needOutput);

                if (apiCall == 980)
                    parseMod730(doc.getElementsByTagName("Mod730").item(0), needOutput);

                if (apiCall == 1130)
                    parseMyPlanner(doc.getElementsByTagName("MyPlanner").item(0), needOutput, apiCall == 1120);

                // An explicit false forces flattening whatever needOutput says; the same holds for
                // the other calls below that pass false.
                if (apiCall == 2000)
                    parseUniversalTable(doc.getElementsByTagName("UniversalTableType").item(0), false);

                if (apiCall == 2020)
                    parseKeyValuePairs(doc.getElementsByTagName("KeyValuePair").item(0), false);

                if (apiCall == 1730)
                    parseLogs(doc.getElementsByTagName("Logs").item(0), needOutput, apiCall == 1720);

                if (apiCall == 1410)
                    parseContracts(doc.getElementsByTagName("Contracts").item(0), needOutput);

                if (apiCall == 935)
                    parseFamilyChecks(doc.getElementsByTagName("FamilyChecks").item(0), false);

                // The empty file name is never read because flattening is forced.
                if (apiCall == 940)
                    parsePicker(doc.getElementsByTagName("FamilyTypes").item(0), false, "");

                if (apiCall == 950)
                    parsePicker(doc.getElementsByTagName("FamilyTypes2").item(0), false, "");

                if (apiCall == 810)
                    parseFamilyBudgetSummary(doc.getElementsByTagName("familyBudgetSummary").item(0), false);

                if (apiCall == 820)
                    parseFamilyCheckItems(doc.getElementsByTagName("FamilyChecks").item(0));

                if (apiCall == 840)
                    parseFamilyBudgetYear(doc.getElementsByTagName("FamilyBudgetYearSummary").item(0), false);

                // Takes the first Month element anywhere in the document, which may be nested
                // inside other elements.
                if (apiCall == 850)
                    parseMonthContents(doc.getElementsByTagName("Month").item(0));

                if (apiCall == 885)
                    parseFamilyBudgetMonth(doc.getElementsByTagName("FamilyBudgetMonth").item(0), false);

                if (apiCall == 870)
                    parseItemRows(doc.getElementsByTagName("Item").item(0));

                // The voices handler receives Root itself and looks for its VoicesPay child.
                if (apiCall == 605)
                    parseVoicesPay(doc.getElementsByTagName("Root").item(0));

                if (apiCall == 400)
                    parsePwdQuestions(doc.getElementsByTagName("PwdQuestions").item(0));

                if (apiCall == 1815)
                    parseSurvey(doc.getElementsByTagName("getSurvey").item(0), false);

                if (apiCall == 1900)
                    parseCurrencies(doc.getElementsByTagName("getCurrenciesExchange").item(0), false);
            }
        }
        catch (Exception ex)
        {
            // Every exception from parsing, dispatch or a handler ends here and is only logged at
            // info level; the caller sees it only through isDataLoaded returning false.
            Log.i("Info",ex.getMessage());
        }
    }

    /**
     * Returns the live map itself, so a later parseResponse call on this instance clears what the
     * caller is holding.
     */
    public ParamMap getValues() {
        return values;
    }

    /**
     * Meaningful only after parseResponse has returned; see the dataLoaded field for when it
     * becomes true.
     */
    public boolean isDataLoaded() {
        return dataLoaded;
    }
}
