/*
 * Static helpers for a payroll-style Android app: they keep strings and serialized RowList values
 * in one private SharedPreferences file, parse and format numbers and dates, render QR codes, map
 * color names and query the device. Every preference method opens the same "MyPayRollPrefsFile"
 * store, so values saved by one method can be read by any other. The favorites toggle loads a
 * list, changes it and saves it back through SerialCodec. The number formatters parse text into a
 * double and then run formatWithDecimals, whose comma-decimal output formatLocal and
 * formatLocalized rewrite with a point for decimals and no grouping.
 */
package app.data.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Abstract and holding only static members, so it serves as a namespace and is never instantiated
 * directly.
 */
public abstract class AppUtils {
    public static int hoursBetween(Date d1, Date d2){
        long sec = elapsedTime(d1, d2, TimeUnit.SECONDS);
        // Integer division truncates, so 90 minutes (5400 s) gives 1, and the result is negative
        // when d2 is before d1.
        return (int)(sec / 60 / 60);
    }

    public static RowList loadList(Context ctx, String name){
        RowList records = new RowList();
        SharedPreferences prefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        // A missing key, or an IOException from either codec call, leaves the fresh empty list as
        // the result. The default argument is serialized before getString runs, even when the key
        // exists.
        if(prefs.contains(name)) {
            try {
                records = (RowList) SerialCodec.deserialize(prefs.getString(name, SerialCodec.serialize(records)));
            }
            catch (IOException ignored) { }
        }
        return records;
    }

    public static RowList loadMenuFavorites(Context ctx){
        return loadList(ctx, "MenuFavorites");
    }

    public static String getPrefString(Context ctx, String prefName){
        String res = "";
        SharedPreferences legacyPrefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        // Absent keys yield "" rather than null, so callers cannot tell an absent key from one
        // stored as "".
        if(legacyPrefs.contains(prefName)) res = legacyPrefs.getString(prefName, "");
        return res;
    }

    public static Boolean hasPref(Context ctx, String prefName){
        SharedPreferences legacyPrefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        return legacyPrefs.contains(prefName);
    }

    public static void removePref(Context ctx, String prefName){
        SharedPreferences legacyPrefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE);
        String prefValue = legacyPrefs.getString(prefName, "");
        // Only a non-empty stored value triggers removal, so a key holding "" stays in the file.
        // commit writes synchronously, and its result is ignored.
        if(!prefValue.equals("")){
            SharedPreferences.Editor prefs = legacyPrefs.edit();
            prefs.remove(prefName);
            prefs.commit();
        }
    }

    public static void savePreferenceList(Context ctx, RowList data, String name){
        String strVal = "";
        try {
            strVal = SerialCodec.serialize(data);
        } catch (IOException ignored) { }
        // A failed serialization leaves strVal empty, so nothing is written and any previously
        // saved list under this name stays untouched.
        if(!strVal.equals("")) {
            SharedPreferences.Editor prefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE).edit();
            prefs.putString(name, strVal);
            prefs.commit();
        }
    }

    public static void savePref(Context ctx, String value, String name){
        SharedPreferences.Editor prefs = ctx.getSharedPreferences("MyPayRollPrefsFile", Context.MODE_PRIVATE).edit();
        prefs.putString(name, value);
        prefs.commit();
    }

    public static void toggleFavorite(Context ctx, String idMenu){
        // Each call does a full read, modify and write of the stored list, so two toggles with the
        // same id cancel out.
        RowList favorites = loadList(ctx, "MenuFavorites");
        if(favorites.contains(idMenu)){
            favorites.remove(idMenu);
        }else{
            favorites.add(idMenu);
        }
        savePreferenceList(ctx, favorites, "MenuFavorites");
    }

    public static Bitmap createQrCode(String text) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // High error correction lets the code survive heavy damage but holds less data. The
        // 640x640 request fixes the bitmap size, with quiet-zone padding included in the matrix.
        BitMatrix byteMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 640, 640, hintMap);
        int CrunchifyWidth = byteMatrix.getWidth();
        int CrunchifyHeight = byteMatrix.getHeight();
        Bitmap CrunchifyBitmap = Bitmap.createBitmap(CrunchifyWidth, CrunchifyHeight, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[CrunchifyWidth * CrunchifyHeight];
        for (int y = 0; y < CrunchifyHeight; y++) {
            int offset = y * CrunchifyWidth;
            for (int x = 0; x < CrunchifyWidth; x++) {
                // Set modules become black pixels and unset ones white. Rows are laid out at y *
                // width, matching the stride passed to setPixels.
                pixels[offset + x] = byteMatrix.get(x, y) ?
                        Color.BLACK : Color.WHITE;
            }
        }
        CrunchifyBitmap.setPixels(pixels, 0, CrunchifyWidth, 0, 0, CrunchifyWidth,
                CrunchifyHeight);
        return CrunchifyBitmap;
    }

    /**
     * Appends two letters derived from the sum of the key's char codes. For "AB", the sum is 65 +
     * 66 = 131, and 131 % 576 = 131. Then 131 % 24 = 11 and 131 / 24 = 5, giving 'F' then 'L', so
     * the result is "ABFL".
     */
    public static String appendCheckCode(String key){
        int ascSum = 0;
        for(char i : key.toCharArray()){
            ascSum += i;
        }
        int c1 = 24;
        int c2 = 24 * c1;
        int wp = ascSum % c2;
        int c = wp % c1;
        // Because wp is below 576, b is already 0..23, and both letters fall in 'A'..'X'.
        int b = wp / c1;
        int d1 = b % c1;
        char e1 = (char) ((int) d1 + 65);
        char e2 = (char) ((int) c + 65);
        return key+e1+e2;
    }

    public static Date parseDate(String dateStr, String format){
        Date result = new Date();
        DateFormat formatter = new SimpleDateFormat(format);
        try {
            // The formatter uses the default locale. On a ParseException the method returns the
            // current time from the initial new Date(), not null.
            result = (Date) formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatDate(Date date, String format){
        String result = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // Any failure, such as an invalid pattern or a null date, returns "".
            result = sdf.format(date);
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static int daysBetween(Date d1, Date d2){
        long sec = elapsedTime(d1, d2, TimeUnit.SECONDS);
        // Truncates like hoursBetween, so 36 hours yields 1 day.
        return (int)(sec / 60 / 60 / 24);
    }

    public static long elapsedTime(Date d1, Date d2, TimeUnit out){
        long diff = d2.getTime() - d1.getTime();
        // TimeUnit.convert truncates toward zero, so 1999 ms converted to seconds is 1.
        return out.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static String reformatDate(String dateStr, String iFormat, String oFormat){
        String result = "";
        DateFormat formatter = new SimpleDateFormat(iFormat);
        try {
            // Returns "" if parsing fails or the output pattern is invalid. The parsed date is
            // also printed to standard output.
            Date date = (Date) formatter.parse(dateStr);
            System.out.println(date);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(oFormat);
                result = sdf.format(date);
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static double parseNumber(String n){
        double result = 0.0d;
        String n_p = n.trim();
        // Treats a comma as the decimal mark: "3,5" becomes 3.5. "1.234,5" turns into "1.234.5",
        // which fails to parse and yields 0.0, as does any other unparsable text.
        n_p = n_p.replace(',', '.');
        try {
             result = Double.parseDouble(n_p);
         } catch (Exception ignored) { }
        return result;
    }

    public static double parseLocalNumber(String n){
        double result = 0.0d;
        // Reads grouped comma-decimal text. "1.234,56" becomes "1c234.56", then "1234.56", then
        // 1234.56. Because every 'c' is removed, a literal 'c' in the input is dropped too.
        String n_p = n.replace('.', 'c');
        n_p = n_p.replace(',', '.');
        n_p = n_p.replaceAll("c", "");
        try {
            result = Double.parseDouble(n_p);
        } catch (Exception ignored) { }
        return result;
    }

    public static String formatNumber(String n, int decimals){
        // Example: formatNumber("1234.5", 2) parses 1234.5 and returns "1.234,50".
        double numberF = parseNumber(n);
        return formatPlain(numberF, decimals);
    }

    public static String formatLocalNumber(String n, int decimals){
        // Example: formatLocalNumber("1.234,5", 2) parses 1234.5, formats it as "1.234,50" and
        // returns "1234.50".
        double numberF = parseLocalNumber(n);
        return formatLocal(numberF, decimals);
    }

    public static boolean isValidEmail(String email){
        return Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
                .matcher(email).matches();
    }

    public static String formatWithDecimals(double number, int decimals){
        String mask = "#,###,##0.00";
        // Decimals outside 0..5 keep the default two-place mask. The mask groups digits in threes,
        // and DecimalFormat takes its separator symbols from the default locale before the swap
        // below.
        if(decimals == 0){
            mask = "#,###,##0";
        }else if(decimals == 1){
            mask = "#,###,##0.0";
        }else if(decimals == 2){
            mask = "#,###,##0.00";
        }else if(decimals == 3){
            mask = "#,###,##0.000";
        }else if(decimals == 4){
            mask = "#,###,##0.0000";
        }else if(decimals == 5){
            mask = "#,###,##0.00000";
        }
        DecimalFormat dfd = new DecimalFormat(mask);
        String result = dfd.format(number);
        int posComma = result.indexOf(",");
        int posPoint = result.indexOf(".");
        // swap grouping and decimal separators so the result uses ',' for decimals
        if(posComma != posPoint){
            // A missing separator has index -1, so "5.50" with no comma is also swapped, to
            // "5,50". "1,234.50" becomes "1.234,50". Without decimals any '.' is already the
            // grouping mark, so only "1,234" is swapped. The 'c' is a temporary mark and never
            // occurs in formatted digits.
            if(decimals == 0 ? posPoint == -1 : posComma < posPoint){
                result = result.replace(',', 'c');
                result = result.replace('.', ',');
                result = result.replace('c', '.');
            }
        }
        return result;
    }

    public static String formatPlain(double number, int decimals){
        // Identical to formatWithDecimals, so the result uses ',' for decimals and '.' for
        // grouping.
        return formatWithDecimals(number, decimals);
    }

    public static String formatLocal(double number, int decimals){
        String result = formatWithDecimals(number, decimals);
        // Turns the comma-decimal output into point-decimal with no grouping: "1.234,50" becomes
        // "1234.50".
        String n_p = result.replace('.', 'c');
        n_p = n_p.replace(',', '.');
        result = n_p.replaceAll("c", "");
        return result;
    }

    public static String monthName(int i, int digits){
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        String[] months = dfs.getMonths();
        // i is zero-based (0 = January), and an index past the array throws. digits 0, or a value
        // longer than the name, keeps the full name; digits 3 in an English locale turns "January"
        // into "Jan".
        String result = months[i];
        if(digits != 0){
            if(digits <= result.length()){
                result = result.substring(0, digits);
            }
        }
        return result;
    }

    public static boolean isAlwaysEnabled() { return true; }
    public static boolean isAtLeastNougat() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; }
    public static boolean isAtLeastOreo() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }
    public static boolean isAtLeastPie() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }
    public static boolean isAtLeastEleven() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R; }
    /**
     * Compares against API level 33 as a literal.
     */
    public static boolean isAtLeastTiramisu() { return Build.VERSION.SDK_INT >= 33; }
    public static String getBlankValue() { return ""; }
    public static String getDefaultValue() { return ""; }

    public static String getVersion()
    {
        return "2.01";
    }

    public static String getLanguageCode()
    {
        String code = "en";
        // The three-letter ISO codes ("ita", "eng", "deu") start with the two-letter prefixes
        // tested below. Any other language falls back to "it", not to the initial "en".
        String lang = Locale.getDefault().getISO3Language();
        lang = lang.toLowerCase();

        if (lang.startsWith("it"))
        {
            code = "it";
        }
        else if (lang.startsWith("en"))
        {
            code = "en";
        }
        else if (lang.startsWith("de"))
        {
            code = "de";
        }
        else
        {
            code = "it";
        }
        return code;
    }

    public static String getDeviceName()
    {
        return android.os.Build.MANUFACTURER + " - " + android.os.Build.PRODUCT;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    public static int secondsSince2012()
    {
        Calendar cal = Calendar.getInstance();

        Calendar cal2 = Calendar.getInstance();
        // Calendar months are zero-based, so this is 1 February 2012 in local time.
        cal2.set(2012, 1, 1, 0, 0, 0);

        int s1 = (int) (cal.getTimeInMillis() / 1000);
        int s2 = (int) (cal2.getTimeInMillis() / 1000);

        // 31 days is 2,678,400 seconds. Adding it to s1 - s2 moves the reference point back to 1
        // January 2012.
        int ms2 = ((24 * 60 * 60) * 31);

        return Math.abs(s1 - s2 + ms2);
    }

    public static String getIsoTimestamp()
    {
        Calendar mCal = Calendar.getInstance();
        CharSequence s = android.text.format.DateFormat.format("yyyy-MM-dd'T'HH:mm:ssz", mCal);
        String isoDate = s.toString();
        // 19 date-time characters plus a five-character zone such as "+0100" make 24. A colon goes
        // before the last two characters, giving "+01:00".
        if (isoDate.length() == 24) isoDate = isoDate.substring(0, 22) + ":" + isoDate.substring(22);
        return isoDate;
    }

    public static int colorFromName(String colorName)
    {
        int result;
        if (colorName.startsWith("#"))
        {
            // Hex strings are uppercased and handed to Color.parseColor, which throws
            // IllegalArgumentException for a malformed value.
            result = Color.parseColor(colorName.toUpperCase());
        }
        else if ("colorred".equalsIgnoreCase(colorName))
        {
            result = Color.RED;
        }
        else if ("colorgreen".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF08C037");
        }
        else if ("colorwhite".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FFFFFFFF");
        }
        else if ("colorblack".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF000000");
        }
        else if ("colorlightgray".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FFAEAEAE");
        }
        else if ("colorgray".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF737373");
        }
        else if ("colordarkgray".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF494949");
        }
        else if ("colorlightorange".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FFFFC107");
        }
        else if ("colorlightblue".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF0088FF");
        }
        else if ("colorblue".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FF0056BA");
        }
        else if ("coloryellow".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FFE9BC08");
        }
        else if ("colorcream".equalsIgnoreCase(colorName))
        {
            result = Color.parseColor("#FFFFEB00");
        }
        else if ("colorclear".equalsIgnoreCase(colorName))
        {
            result = Color.TRANSPARENT;
        }
        else
        {
            // Names are matched case-insensitively, and any unrecognized name yields opaque black.
            result = Color.parseColor("#FF000000");
        }
        return result;
    }

    // needs Permission: ACCESS_NETWORK_STATE
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which reports false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static String formatLocalized(double number, int decimals)
    {
        // Same conversion as formatLocal: 1234.5 with 2 decimals gives "1234.50".
        String result = formatWithDecimals(number, decimals);
        String n_p = result.replace('.', 'c');
        n_p = n_p.replace(',', '.');
        result = n_p.replaceAll("c", "");
        return result;
    }
}
