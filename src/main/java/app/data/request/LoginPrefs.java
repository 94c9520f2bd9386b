/*
 * Keeps per-user login state in one private SharedPreferences file and mirrors the active session
 * into AppSettings. Most keys end with the lowercased, trimmed username. saveCredentials stores
 * the password and cipher, each encrypted under a key taken from the password, along with dates
 * and a zeroed retry counter. login decrypts those values with the typed password: a match fills
 * AppSettings, a miss clears it and counts a retry through registerLoginRetry. The travel
 * timestamp key is built from the stored current username, so a user must be set before the travel
 * getters and setters run.
 */
package app.data.request;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public abstract class LoginPrefs {

    /**
     * The key uses getCurrentUsername lowercased but not trimmed, the same way
     * getTravelLastTimeStamp and clearTravelLastTimeStamp build it, so all three refer to one
     * entry per current user.
     */
    public static void setTravelLastTimeStamp (Context context, String LastTimeStamp) {
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("travelLastTimeStampFor"+getCurrentUsername(context).toLowerCase(),LastTimeStamp);
        ed.commit();
    }

    /**
     * The username is trimmed and lowercased, so " ABC" and "abc" share one entry. AppSettings is
     * updated as well, so the running session sees the new value without reading it back.
     */
    public static void saveRapporto (Context context, String username, String rapporto) {
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("loginRapportoFor"+username.trim().toLowerCase(), rapporto);
        ed.commit();
        AppSettings.setRapporto(rapporto);
    }

    /**
     * Both the cipher and the password are encrypted with the lowercased, trimmed password as key,
     * and login derives the key the same way. The stored plaintext is the trimmed password with
     * its case kept, so login's comparison is case-sensitive. Any exception returns false. Because
     * commit runs last, no preference is written then, though the directory may already exist.
     */
    public static boolean saveCredentials (Context context, String username, String password, String lastDate, String loginCipher) {
        try{
            String key = password.toLowerCase().trim();
            SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("loginCurrentUsername", username.toLowerCase());
            // The user's storage directory is created only when SecureFileStore reports it cannot
            // be accessed, so repeated saves do not recreate it.
            if (SecureFileStore.canAccessRoot(username.toLowerCase().trim()) == false) {
                SecureFileStore.createDirectory(username.toLowerCase().trim());
            }
            ed.putString("loginCipherFor" + username.toLowerCase().trim(), CryptoUtils.encryptString(loginCipher, key));

            ed.putString("loginPasswordFor"+username.toLowerCase().trim(), CryptoUtils.encryptString(password.trim(), key));
            // The same lastDate, lowercased, is written both as the due date and as the last date.
            ed.putString("loginPasswordDueDateFor"+username.toLowerCase().trim(), lastDate.toLowerCase());
            ed.putString("loginLastDateFor"+username.toLowerCase().trim(), lastDate.toLowerCase());
            // Resetting the counter to "0" means registerLoginRetry starts counting failures from
            // zero again after fresh credentials are saved.
            ed.putString("loginRetriesFor"+username.toLowerCase().trim(), "0");
            ed.commit();

            return true;
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * apply writes in the background, unlike the commit calls used by most other methods here.
     */
    public static void clearMenu2FAToken(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("Menu2FAToken");
        editor.apply(); // Oppure commit(), a seconda delle necessità
    }

    /**
     * The entry is overwritten with "" rather than removed, and getTravelLastTimeStamp returns ""
     * in either case.
     */
    public static void clearTravelLastTimeStamp(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("travelLastTimeStampFor"+getCurrentUsername(context).toLowerCase(),"");
        ed.commit();
    }

    /**
     * Emptying the password makes hasLoginPassword false and makes login's first check fail. The
     * current username, device code and rapporto entries are left untouched.
     */
    public static void clearLoginData(Context context, String username){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("loginPasswordFor"+username.trim().toLowerCase(), "");
        ed.putString("loginLastDateFor"+username.trim().toLowerCase(), "");
        ed.putString("loginCipherFor"+username.trim().toLowerCase(), "");
        ed.putString("loginPasswordDueDateFor"+username.trim().toLowerCase(), "");
        ed.putString("loginRetriesFor"+username.trim().toLowerCase(), "0");
        ed.commit();
    }

    public static String getMenu2FAToken (Context context){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return sp.getString("Menu2FAToken", "");
    }

    /**
     * Returns "" when no user is stored. saveCredentials and setCurrentUsername lowercase the
     * value but do not trim it.
     */
    public static String getCurrentUsername (Context context){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return sp.getString("loginCurrentUsername", "");
    }


    /**
     * Reading the code also pushes it into AppSettings, so this getter changes session state. It
     * returns "" when nothing has been saved.
     */
    public static String getDeviceCode (Context context, String username){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        String deviceCode = sp.getString("deviceCodeFor"+username.trim().toLowerCase(), "");

        AppSettings.setDeviceCode(deviceCode);
        return deviceCode;
    }

    public static String getTravelLastTimeStamp (Context context){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return sp.getString("travelLastTimeStampFor"+getCurrentUsername(context).toLowerCase(), "");
    }

    public static String  getLastUserConnected (Context context){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return sp.getString("loginLastUserConnected", "");
    }

    /**
     * Decrypts rapporti.xml under Anagrafiche using the cipher that login placed in AppSettings,
     * then scans itemsArrayDict for a matching CodRapporto. On a match it returns start and end,
     * each kept only if exactly 8 characters long: a value of length 8 stays, one of length 10
     * becomes "". It returns null when the file is missing, parsing fails, the list is absent,
     * rapporto is empty, there is no match, or any exception occurs.
     */
    public static RowList findRapportoDates(Context context, String rapporto) {

        if(SecureFileStore.fileExistsSubfolder("Anagrafiche" + File.separator + "rapporti.xml") ){
            try {

                String userId = AppSettings.getCipher();
                // The rapporti list is stored encrypted with the current user id
                String stringaDecriptata = CryptoUtils.decryptString(SecureFileStore.readStringSubfolder("Anagrafiche", "rapporti.xml"), userId);
                XmlResponseParser p1=new XmlResponseParser(context,stringaDecriptata,500,false);
                if (p1.isDataLoaded()){

                    ParamMap riga = p1.getValues();

                    if (riga.containsKey("itemsArrayDict")) {
                        RowList righe = (RowList) riga.get("itemsArrayDict");
                        // An empty rapporto skips the scan and falls through to null.
                        if(!rapporto.equals("")) {
                            for (int j = 0; j < righe.count(); j++) {
                                ParamMap r = new ParamMap();
                                r = (ParamMap) righe.get(j);

                                if (r.getString("CodRapporto").equals(rapporto)) {
                                    return RowList.fromArray(new String[]{
                                            r.getString("InizioRapporto").length() == 8 ? r.getString("InizioRapporto") : "",
                                            r.getString("FineRapporto").length() == 8 ? r.getString("FineRapporto") : ""});
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception msg){}
        }
        return null;
    }

    public static String getLoginRapporto (Context context, String username){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return sp.getString("loginRapportoFor"+username.trim().toLowerCase(), "");
    }

    /**
     * A token stored as "" counts as absent.
     */
    public static Boolean hasMenu2FAToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        String token = sp.getString("Menu2FAToken", "");
        // Supponendo che "Menu2FAToken" sia il nome con cui viene salvato il token nelle SharedPreferences
        return !token.isEmpty();
    }

    /**
     * Only the in-memory user code in AppSettings is checked, not the preferences file. After
     * logout or a failed login has cleared that code, this returns false.
     */
    public static boolean restoreSession (Context context) {
        // Return true if previous session is active and restored

        if (!"".equals(AppSettings.getUserCode())) {
            AppSettings.markActivity();

            return true;
        }
        return false;
    }

    /**
     * Dismisses the loading indicator and returns false without reading the retry counter.
     */
    public static boolean isBlocked(Context context, String username) {

        LoadingIndicator.dismiss();

        return false;
    }

    /**
     * The check only tests for a non-empty value. The "0" that login writes after repeated
     * failures therefore still counts as a stored password.
     */
    public static boolean hasLoginPassword (Context context, String username){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        if (!"".equals(sp.getString("loginPasswordFor"+username.trim().toLowerCase(), ""))) {
            return true;
        }
        return false;
    }

    /**
     * Fails early when no password is stored. If decryption throws, the catch returns false
     * without clearing AppSettings or counting a retry.
     */
    public static boolean login (Context context, String username, String password, String deviceID) {
        // Return true if logged-in successfully
        boolean loginSuccessfull = false;
        try{
            SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
            // The stored password is decrypted with the key derived from the typed password and
            // must equal the trimmed typed password. A wrong password therefore cannot produce the
            // right plaintext unless its key matches.
            if (!"".equals(sp.getString("loginPasswordFor"+username.trim().toLowerCase(), "")) &&
                    CryptoUtils.decryptString(sp.getString("loginPasswordFor"+username.trim().toLowerCase(), ""), password.toLowerCase().trim()).equals(password.trim())){

                // On success the retry counter is reset, and the user is recorded both as current
                // and as last connected, lowercased and trimmed.
                SharedPreferences.Editor ed = sp.edit();
                LoadingIndicator.dismiss();
                ed.putString("loginRetriesFor"+username.trim().toLowerCase(),"0");
                ed.putString("loginCurrentUsername", username.trim().toLowerCase());
                ed.putString("loginLastUserConnected", username.trim().toLowerCase());

                // The cipher is decrypted with the same password-derived key. findRapportoDates
                // later uses it to read encrypted files.
                if (!"".equals(sp.getString("loginCipherFor"+username.trim().toLowerCase(), ""))){
                    AppSettings.setCipher(CryptoUtils.decryptString(sp.getString("loginCipherFor"+username.trim().toLowerCase(), ""), password.toLowerCase().trim()));
                }
                else{
                    AppSettings.setCipher("");
                }

                AppSettings.setPassword(password);
                AppSettings.setUserCode(username.trim().toLowerCase());
                AppSettings.setPlatform(deviceID);
                AppSettings.setSessionId("");

                // The rapporto comes from the per-user preference that saveRapporto wrote.
                AppSettings.setRapporto(getLoginRapporto(context, username));

                loginSuccessfull = true;
                ed.commit();

                loginSuccessfull = true;
            }

            // Every session field in AppSettings is cleared, so restoreSession returns false
            // afterwards.
            if (!loginSuccessfull) {
                AppSettings.setCipher("");
                AppSettings.setPassword("");
                AppSettings.setUserCode("");
                AppSettings.setPlatform("");
                AppSettings.setSessionId("");
                AppSettings.setRapporto("");

                // Too many failed attempts: invalidate the stored password
                if (registerLoginRetry(context, username, true) &&
                        !"".equals(sp.getString("loginPasswordFor"+username.trim().toLowerCase(), ""))){

                    // registerLoginRetry has just counted this failure. For example, a stored
                    // count of "2" becomes 3, which returns true, and the password entry is
                    // replaced with "0". Later failures keep the count at 3 or more and overwrite
                    // it again. saveCredentials writes a new password and resets the counter.
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("loginPasswordFor"+username.trim().toLowerCase(),"0");
                    ed.commit();
                }
            }
        }
        catch(Exception err){}
        return loginSuccessfull;
    }

    /**
     * Only the current username, GUID, user code and session id are cleared. Stored credentials
     * and AppSettings' cipher, password and rapporto remain, so login with the same password can
     * succeed again.
     */
    public static void logout (Context context) {
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("loginCurrentUsername", "");
        ed.putString("loginCurrentGUID", "");
        ed.commit();

        AppSettings.setUserCode("");
        AppSettings.setSessionId("");
    }

    /**
     * The file name is the base name plus map, so each map lives apart from the main preferences.
     * Every entry is read with getString, so all values must be Strings, as savePreferencesMap
     * writes them.
     */
    public static ParamMap loadPreferencesMap (Context context, String map) {
        // Return "map" preference values in ParamMap
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPayRollPrefsFile"+map, Context.MODE_PRIVATE);

        ParamMap prefsMap = new ParamMap();
        Map<String,?> keys = sharedPreferences.getAll();

        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            prefsMap.put(entry.getKey(), sharedPreferences.getString(entry.getKey().toString(),""));
        }

        return prefsMap;
    }


    /**
     * Keys missing from rowMap keep their old values because nothing is cleared. An empty rowMap
     * skips the commit entirely.
     */
    public static void savePreferencesMap (Context context, String map, ParamMap rowMap) {
        // Save "map" ParamMap values in preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPayRollPrefsFile"+map, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();

        boolean dirty = false;
        for(String key : (Set<String>) rowMap.keySet()) {
            ed.putString(key, rowMap.getString(key));
            dirty = true;
        }
        if (dirty)
            ed.commit();
    }


    /**
     * Returns "" for a missing key.
     */
    public static String getPreference(Context context, String targetKey){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        String pref = sp.getString(targetKey, "");
        return pref;
    }

    /**
     * An entry that is present but holds "" is not removed, because the check treats it as absent.
     */
    public static void removePreference(Context context, String targetKey){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        if (!sp.getString(targetKey, "").equals("")){
            SharedPreferences.Editor ed = sp.edit();
            ed.remove(targetKey);
            ed.commit();
        }
    }

    public static void putPreference(Context context, String targetKey, String value){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(targetKey, value);
        ed.commit();
    }

    /**************************************************************
     **************************************************************
     Security function to limit login access to 3 times
     **************************************************************
     **************************************************************
     **/

    public static boolean registerLoginRetry (Context context, String username, boolean addRetry) {
        // Prefixing "0" turns a stored "" into 0 and "2" into "02", which parses to 2. A
        // non-numeric value throws NumberFormatException.
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        int retries =  Integer.parseInt("0" + sp.getString("loginRetriesFor"+username.trim().toLowerCase(),"0"));
        // With addRetry false the counter is only read, not changed.
        if (addRetry) {
            retries++;
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("loginRetriesFor"+username.trim().toLowerCase(),Integer.toString(retries));
            ed.commit();
        }
        // The limit is 3: the third recorded failure is the first to return true.
        if (retries >= 3)
            return true;
        else
            return false;
    }


    public static void setMenu2FAToken(Context context, String token) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Menu2FAToken", token);
        editor.apply(); // Oppure commit(), a seconda delle necessità
    }

    /**
     * The value is lowercased but not trimmed, whereas login stores it trimmed. Any exception,
     * such as a null value, returns false.
     */
    public static boolean setCurrentUsername (Context context, String usernameValue){
        try{
            SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("loginCurrentUsername", usernameValue.toLowerCase());
            ed.commit();
            return true;
        }
        catch(Exception ex){
            return false;
        }
    }


    /**
     * The key is trimmed and lowercased to match getDeviceCode, and the code is also mirrored into
     * AppSettings.
     */
    public static void setDeviceCode (Context context, String deviceCode, String username ){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("deviceCodeFor"+username.trim().toLowerCase(),deviceCode);
        ed.commit();
        AppSettings.setDeviceCode(deviceCode);
    }

    /**
     * The GUID also becomes the AppSettings session id. logout clears both.
     */
    public static void setCurrentGUID ( Context context, String GUID){
        SharedPreferences sp = context.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("loginCurrentGUID", GUID);
        ed.commit();
        AppSettings.setSessionId(GUID);
    }

}
