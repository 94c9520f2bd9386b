/*
 * Stores categories and expenses in a local SQLite database and returns their rows as ParamMap
 * entries collected in RowList results. Each public method opens the database through the helper,
 * builds its SQL text by filling '?' marks with bindArguments, runs it, and closes the helper
 * again before returning. No connection is kept between calls, and the shared database field is
 * only meaningful inside a single call. Expense reads join categories four times to attach
 * category, project, payment and currency details, and readRows flattens each joined row into
 * strings. New expense codes come from nextExpenseCode, which counts in base 26 over the alphabet
 * field.
 */
package app.data.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every public method runs its own open, run, close cycle and overwrites the shared database
 * field, so two calls on one instance must not interleave.
 */
public class DbAdapter {

    /**
     * All connection handling goes through this helper: openDatabase takes the writable database
     * from it, and closeDatabase closes it at the end of every public method.
     */
    private final TravelDbHelper helper;
    /**
     * Reassigned by each openDatabase call and used until the closing helper.close(); between
     * public calls it may refer to a closed database.
     */
    private SQLiteDatabase database;

    /**
     * Digit table for the base-26 codes, where a digit's value is its index in this string; its 26
     * characters must match the radix 26 used by encodeBase26 and decodeBase26.
     */
    private final String alphabet = "4E7D3A2FJMTXY6NCURH9WVKZLP";
    /**
     * Only findCategory reads it, to fetch a stored preference.
     */
    private final Context context;

    /**
     * Creates the helper but opens nothing; the first open happens inside whichever method is
     * called first.
     */
    public DbAdapter(Context ctx) {
        this.context = ctx; helper = new TravelDbHelper(ctx,101);
    }
    /**
     * Returns false instead of throwing when the writable database can't be obtained. Callers then
     * return their "not done" value (-1, false, "-1" or an empty list) and still call
     * closeDatabase.
     */
    private boolean openDatabase() {
        try {
            database = helper.getWritableDatabase();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies every row of an expense join into a ParamMap whose values are all strings, then
     * closes the cursor. An empty cursor gives an empty list, because isAfterLast is already true
     * after moveToFirst. A column missing from the query reads as "" or 0 through CursorReader, so
     * the same mapping serves every filter of getExpenses.
     */
    private RowList readRows(CursorReader cursorReader) {
        RowList items = new RowList();

        cursorReader.cursor.moveToFirst();
        while (!cursorReader.cursor.isAfterLast()) {
            ParamMap row = new ParamMap();

            // These text fields come from the joined category, project, payment and currency rows;
            // they read as "" when the LEFT OUTER JOIN found no matching category.
            row.put("projectIconRef", cursorReader.readString("projectIconRef"));
            row.put("categoryIconRef", cursorReader.readString("categoryIconRef"));
            row.put("categoryName", cursorReader.readString("categoryName"));
            row.put("categoryIcon", cursorReader.readString("categoryIcon"));
            row.put("categoryAccount", cursorReader.readString("categoryAccount"));
            row.put("notes", cursorReader.readString("notes"));
            // The key is currencySymbolRef, but the value is read from the currencySymbol alias,
            // which the expense queries take from the currency category's categoryNotes rather
            // than from the expense's own currencySymbolRef column.
            row.put("currencySymbolRef", cursorReader.readString("currencySymbol"));
            row.put("paymentIconRef", cursorReader.readString("paymentIconRef"));
            row.put("projectName", cursorReader.readString("projectName"));
            row.put("projectIcon", cursorReader.readString("projectIcon"));
            row.put("projectAccount", cursorReader.readString("projectAccount"));
            row.put("paymentName", cursorReader.readString("paymentName"));
            row.put("paymentIcon", cursorReader.readString("paymentIcon"));
            row.put("paymentAccount", cursorReader.readString("paymentAccount"));
            row.put("currencyAccount", cursorReader.readString("currencyAccount"));

            row.put("startTime", cursorReader.readString("startTime"));
            row.put("endTime", cursorReader.readString("endTime"));
            row.put("totalTime", cursorReader.readString("totalTime"));
            row.put("projectCodeRef", cursorReader.readText("projectCodeRef"));
            row.put("categoryCodeRef", cursorReader.readText("categoryCodeRef"));
            row.put("sendPackage", cursorReader.readText("sendPackage"));
            row.put("sendDestination", cursorReader.readText("sendDestination"));
            row.put("sendType", cursorReader.readText("sendType"));
            row.put("sendNotes", cursorReader.readText("sendNotes"));
            row.put("expenseCode", cursorReader.readText("expenseCode"));
            row.put("currencyCodeRef", cursorReader.readText("currencyCodeRef"));
            row.put("paymentCodeRef", cursorReader.readText("paymentCodeRef"));
            row.put("entryType", cursorReader.readText("entryType"));
            row.put("status", cursorReader.readText("status"));

            // Integer and real columns are turned into strings here so every value in the map is a
            // String; a column absent from the query gives "0" or "0.0".
            row.put("entryDate", Integer.toString(cursorReader.readInt("entryDate")));
            row.put("currencyRate", Double.toString(cursorReader.readRealValue("currencyRate")));
            
            String exspenseValueConverted = "";
            // A row with an empty entryType gets its value fixed to two decimals in US format, so
            // 12.5 becomes "12.50". Any other entryType keeps Double.toString, so 12.5 stays
            // "12.5". convertExpenseValue applies the same rule when values are written.
            String value = cursorReader.readText("entryType");
            if (value.equalsIgnoreCase("")) {
                exspenseValueConverted = String.format(Locale.US, "%.2f", (double) cursorReader.readDouble("value")).replace(",", "");
                Log.d("DbAdapter", "privBindExpenses:" + cursorReader.readDouble("value") + " converted to (" +cursorReader.readText("entryType")+") to " + exspenseValueConverted);

            } else {
                exspenseValueConverted = Double.toString(cursorReader.readDouble("value"));
                Log.d("DbAdapter", "privBindExpenses:" + cursorReader.readDouble("value") + " converted to (" +cursorReader.readText("entryType")+") to " + exspenseValueConverted);
            }
            
            row.put("value", exspenseValueConverted);

            row.put("startKm", Double.toString(cursorReader.readDouble("startKm")));
            row.put("endKm", Double.toString(cursorReader.readDouble("endKm")));
            row.put("totalKm", Double.toString(cursorReader.readDouble("totalKm")));
            row.put("unitOfDistance", cursorReader.readString("unitOfDistance"));
            row.put("route", cursorReader.readString("route"));
            row.put("mission", cursorReader.readString("mission"));
            row.put("yearlyDistance", Double.toString(cursorReader.readDouble("yearlyDistance")));
            
            row.put("sendDate", Integer.toString(cursorReader.readInt("sendDate")));
            row.put("refundable", Integer.toString(cursorReader.readInt("refundable")));
            
            row.put("idServer", cursorReader.readText("idServer"));
            row.put("stampServer", cursorReader.readText("stampServer"));
            row.put("stampClient", cursorReader.readText("stampClient"));
            row.put("stampPic", cursorReader.readText("stampPic"));
            row.put("deletedMark", Integer.toString(cursorReader.readInt("deletedMark")));
            
            // Reads freeText1 to freeText9, stamp1 to stamp9 and freeReal1 to freeReal9, since the
            // bound 10 is exclusive. freeReal values are read as text, so they keep the string
            // form SQLite gives for the stored number.
            for (int i = 1; i < 10; i++) {
                row.put("freeText" + i, cursorReader.readText("freeText" + i));
                row.put("stamp" + i, cursorReader.readText("stamp" + i));
                row.put("freeReal" + i, cursorReader.readText("freeReal" + i));
            }

            // freeText15 to freeText19 are read one by one because the loop above stops at 9;
            // freeText19 is also the column nextExpenseCode searches for earlier codes.
            row.put("freeText19", cursorReader.readText("freeText19"));
            row.put("freeText18", cursorReader.readText("freeText18"));
            row.put("freeText17", cursorReader.readText("freeText17"));
            row.put("freeText16", cursorReader.readText("freeText16"));
            row.put("freeText15", cursorReader.readText("freeText15"));
            
            items.add(row);
            cursorReader.cursor.moveToNext();
        }
        
        // The cursor is closed here, so callers receive a finished list and must not read from the
        // cursor afterwards.
        cursorReader.cursor.close();
        return items;
    }
    
    /**
     * Plain Double.toString: 3.0 gives "3.0" and 1e7 gives "1.0E7". Used for the distance fields
     * and for amounts whose entryType is not empty.
     */
    private String formatDouble(double value) {
        return Double.toString(value);
    }
    
    /**
     * Passes the text through unchanged; quoting is done by bindArguments
     */
    private String asText(String value) {
        return value;
    }
    
    /**
     * Formats an expense amount before it is bound into SQL. An empty entryType gives two decimals
     * in US format, so 19.999 becomes "20.00" and 7 becomes "7.00"; any other entryType goes
     * through formatDouble. entryType must not be null, because isEmpty is called on it.
     */
    private String convertExpenseValue(double value, String entryType) {
        String converted = "";
        if (entryType.isEmpty()) {
            converted = String.format(Locale.US, "%.2f", value).replace(",", "");
        } else {
            converted = formatDouble(value);
        }
        Log.d("DbAdapter", "convertValueExpense: " + converted);
        return converted;
    }
    
    /**
     * Replaces each '?' of sqlString with the next argument, doubling its single quotes
     */
    private String bindArguments(String sqlString, String[] names){
        int idx = 0;
        String newString ="";
        // Counts the '?' marks by removing them all and comparing lengths, so "a='?' AND b=?" has
        // 2. Marks inside quoted literals count as well, so a template cannot contain a literal
        // question mark.
        int countIn = sqlString.length() - sqlString.replaceAll("\\?","").length();
        // On a count mismatch no SQL is built: the method returns the Err text instead, and
        // passing that text to execSQL or rawQuery makes SQLite throw on the syntax.
        if (countIn + idx == names.length) {
            char[] characters = sqlString.toCharArray();
            // Walks the template and not the growing result, so a '?' inside an argument is copied
            // as is and never replaced. Example: template "x = '?' AND n = ?" with {"it's", "5"}
            // gives "x = 'it''s' AND n = 5".
            for(char c : characters){
                if (c == '?'){
                    // Doubling single quotes keeps a value inside its quoted literal. An unquoted
                    // mark receives the argument verbatim, which is how numbers and the column
                    // names in expenseExists are inserted. A null argument throws
                    // NullPointerException here.
                    String value = names[idx].replaceAll("'", "''");
                    newString += value;
                    idx++;
                } else {
                    newString += c;
                }
            }
        } else {
            newString = "Err: sqlString has " + countIn + "parameters, and you send " + names.length + " arguments.";
        }
        return newString;
    }
    
    /**
     * Splits a comma separated list of values, single-quoted or bare, into its values
     */
    private String[] splitValueList(String list) {
        // Example: "'A-1', 'B''2' , C3" gives A-1, B'2 and C3. Commas and whitespace between
        // values are skipped, so "a,,b" gives just a and b, and null or "" gives an empty array.
        List<String> values = new ArrayList<>();
        int n = (list == null) ? 0 : list.length();
        int i = 0;
        while (i < n) {
            char c = list.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) { i++; continue; }
            StringBuilder value = new StringBuilder();
            // Quoted value: two quotes in a row stand for one quote, a single quote ends the
            // value, and an unterminated quote runs to the end of the text.
            if (c == '\'') {
                i++;
                while (i < n) {
                    char d = list.charAt(i);
                    if (d == '\'') {
                        if (i + 1 < n && list.charAt(i + 1) == '\'') { value.append('\''); i += 2; continue; }
                        i++;
                        break;
                    }
                    value.append(d);
                    i++;
                }
                while (i < n && list.charAt(i) != ',') i++;
                values.add(value.toString());
            } else {
                // Bare value: everything up to the next comma, trimmed at both ends.
                while (i < n && list.charAt(i) != ',') { value.append(list.charAt(i)); i++; }
                values.add(value.toString().trim());
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Called at the end of every public method, including when opening failed.
     */
    private void closeDatabase() {
        helper.close();
    }
    
    /**
     * Calls helper.deleteDatabaseFile and then closes. The helper itself is kept, so later calls
     * open through it again.
     */
    public void release() {
        helper.deleteDatabaseFile();
        closeDatabase();
    }

    /**
     * Returns -1 when the database could not be opened, 0 when no row has this categoryCode, and 1
     * when one does. Rows with deletedMark=1 still count as present.
     */
    public int hasCategory(String categoryCode){
        int ret = -1;
        if (openDatabase()) {
            ret = 0;
            String sql = "select * from categories where categoryCode = '?' LIMIT 1";
            sql = bindArguments(sql,new String[]{ categoryCode });
		    Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader =  new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            if (!cursorReader.cursor.isAfterLast()) { ret = 1; }
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Picks a category in three steps: the code stored under preferencesKey, then
     * defaultDescription, then the first non-deleted category of typeCode in name order. The first
     * two steps are used only when isCategoryDeleted reports that the code exists and is not
     * marked deleted. Returns an empty ParamMap when all three steps find nothing.
     */
    public ParamMap findCategory(String preferencesKey, String defaultDescription, int typeCode) {

        ParamMap res = new ParamMap();

        //recupera la preferenza, controlla che esista e che non sia deleted
        String  preference = AppUtils.getPrefString(context,preferencesKey);
        RowList categories = new RowList();
        if ((!preference.isEmpty() && (!isCategoryDeleted(preference,typeCode)))) {
            // Type 0 is passed because a specific code is looked up by categoryCode, or by
            // categoryIsDefault for the fixed codes, and the type does not enter those queries.
            categories = getCategories(preference,0);
        }

        //altrimenti recupera il default e controlla che esista e che non sia deleted
        if ((categories.count() == 0) && (!isCategoryDeleted(defaultDescription,typeCode))) {
            categories = getCategories(defaultDescription,0);
        }

        //altrimenti recupera il primo (qualsiasi) disponibile
        if (categories.count() == 0) {
            // An empty code makes getCategories list all non-deleted categories of typeCode,
            // ordered by categoryName.
            categories = getCategories("",typeCode);
        }

        if (categories.count() > 0) {
            res = (ParamMap) categories.get(0);
        }
        return res;
    }
    /**
     * A code with no matching row is treated as deleted, so callers skip it just like a row with
     * deletedMark=1. The plain lookup by categoryCode does not filter out deleted rows, which is
     * what lets the mark be seen here.
     */
    public boolean isCategoryDeleted(String categoryCode,int categoryType) {
        RowList categories = getCategories(categoryCode,categoryType);
        boolean ret = true;
        if (categories.count() > 0) {
            ParamMap category = (ParamMap) categories.get(0);
            ret = category.getString("deletedMark").equals("1");
        }
        return ret;
    }
    /**
     * Looks for any non-deleted category of type 1000 with a positive budget. Also returns false
     * when the database can't be opened.
     */
    public boolean hasBudgetCategories() {
        boolean ret = false;
        if (openDatabase()) {
            String sql = "SELECT 1 FROM categories WHERE categoryType=1000 AND categoryBudget>0 AND deletedMark=0 LIMIT 1";
            Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader = new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            ret = !cursorReader.cursor.isAfterLast();
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Inserts one category row. The template and the argument array must keep the same order, with
     * text values inside '?' quotes and numbers bare. The result only reports that the database
     * opened: an SQLiteException from execSQL is caught and the method still returns true.
     */
    public boolean insertCategory(String categoryCode, String categoryName, String categoryAccount, double price, String categoryIcon, String categoryNotes, int startDate, int endDate, int categoryType, String freeText5, String freeText9) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "insert into categories (categoryName, categoryAccount, categoryBudget, categoryIcon, categoryNotes, categoryIsDefault, categoryType, startDate, endDate, categoryCode, freeText5, freeText9) values ('?', '?', ?, '?', '?', ?, ?, ?, ?, '?', '?', '?')";
                sql = bindArguments(sql,new String[]{ asText(categoryName), asText(categoryAccount), Double.toString(price), asText(categoryIcon), asText(categoryNotes), Integer.toString(categoryType), Integer.toString(categoryType), Integer.toString(startDate), Integer.toString(endDate), categoryCode, freeText5, freeText9 });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Overwrites every column of the row with this categoryCode and clears deletedMark, so
     * updating a soft-deleted category restores it. categoryCode is the last argument because its
     * mark is the last one, in the where clause.
     */
    public boolean updateCategory(String categoryCode, String categoryName, String categoryAccount, double price, String categoryIcon, String categoryNotes, int startDate, int endDate, int categoryType, String freeText5, String freeText9) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "update categories set deletedMark=0, categoryName = '?', categoryAccount = '?', categoryBudget = ?, categoryIcon = '?', categoryNotes = '?', startDate = ?, endDate = ?, categoryIsDefault = ? , categoryType = ? , freeText5 = '?', freeText9 = '?'  where categoryCode = '?'";
                sql = bindArguments(sql,new String[]{ asText(categoryName), asText(categoryAccount), Double.toString(price), asText(categoryIcon), asText(categoryNotes), Integer.toString(startDate), Integer.toString(endDate), Integer.toString(categoryType), Integer.toString(categoryType), freeText5, freeText9, categoryCode });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Soft delete: with deletedMark=1, the getCategories queries that filter on deletedMark=0 stop
     * returning the row, while lookups by code still find it.
     */
    public boolean markCategoryDeleted(String categoryCode) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "update categories set deletedMark=1 where categoryCode = '?'";
                sql = bindArguments(sql,new String[]{ categoryCode });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Removes the row outright, unlike markCategoryDeleted. Expenses that still reference the code
     * then get "" for the joined fields in readRows.
     */
    public boolean deleteCategory(String categoryCode) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "delete from categories where categoryCode = '?'";
                sql = bindArguments(sql,new String[]{ categoryCode });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Empties the categories table; there are no arguments, so nothing is bound.
     */
    public boolean deleteAllCategories() {
        boolean res = false;
        
        if (openDatabase()) {
            try {
                String sql = "delete from categories";
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }

    /**
     * Chooses the query from categoryCode. "" lists the non-deleted categories of categoryType;
     * "CdcAll" does the same and also exposes freeText5 as categoryGroup; "GroupedCustomers"
     * returns one built row per distinct non-empty freeText5; "currenciesAll" adds how many
     * expenses use each code. A few fixed numeric codes are matched against categoryIsDefault,
     * type 199 matches on freeText5, and anything else matches on categoryCode. The last two
     * branches also return rows with deletedMark=1.
     */
    public RowList getCategories(String categoryCode, int categoryType) {
		RowList ret = new RowList();
        if (openDatabase()) {
            Cursor cursor;
            if (categoryCode.equals("")) {
                String sql = "SELECT * from categories where deletedMark=0 AND categoryType = ? ORDER BY categoryName";
                sql = bindArguments(sql,new String[]{ Integer.toString(categoryType) });
                cursor = database.rawQuery(sql,null);
            } else if (categoryCode.equals("CdcAll")) {
                String sql = "SELECT *, categories.freeText5 as categoryGroup from categories where deletedMark=0 AND categoryType = ? ORDER BY categoryName";
                sql = bindArguments(sql,new String[]{ Integer.toString(categoryType) });
                cursor = database.rawQuery(sql,null);
            } else if (categoryCode.equals("GroupedCustomers")) {
                // Each distinct freeText5 of the type becomes a row whose name and code are that
                // freeText5; the icon, type, budget and dates are constants supplied by the query
                // itself.
                String sql = "SELECT categories.freeText5 as categoryName, categories.freeText5 as categoryCode, '' as categoryAccount, 'TravelIcon-010.png' as categoryIcon, '' as categoryNotes, '800' as categoryType, " +
                        "0.0 as categoryBudget, '' as categoryIsDefault, 20010101 as startDate, 20991231 as endDate " +
                        "FROM categories WHERE deletedMark=0 AND categories.freeText5 != '' AND categories.categoryType = ? GROUP BY categories.freeText5 ORDER BY categories.categoryName";
                sql = bindArguments(sql,new String[]{ Integer.toString(categoryType) });
                cursor = database.rawQuery(sql,null);
            }  else if (categoryCode.equals("currenciesAll")) {
                // The subquery counts expenses per currencyCodeRef. The LEFT JOIN keeps categories
                // that no expense uses, and their counter column is NULL.
                String sql = "SELECT categories.*, expen.counts as counter FROM categories LEFT JOIN (SELECT count(*) AS counts, expenses.currencyCodeRef FROM expenses GROUP BY expenses.currencyCodeRef) expen ON categories.categoryCode = expen.currencyCodeRef WHERE deletedMark=0 AND categories.categoryType = ? ORDER BY categories.categoryName";
                sql = bindArguments(sql,new String[]{ Integer.toString(categoryType) });
                cursor = database.rawQuery(sql,null);
            } else if (categoryCode.equals("-1") || categoryCode.equals("1") || categoryCode.equals("101") || categoryCode.equals("201") || categoryCode.equals("301") || categoryCode.equals("901") || categoryCode.equals("1001")) {
                String sql = "select * from categories where deletedMark=0 AND categoryIsDefault = '?'";
                sql = bindArguments(sql,new String[]{ categoryCode });
                cursor = database.rawQuery(sql,null);
            } else if (categoryType == 199) {
                String sql = "SELECT * FROM categories WHERE freeText5 = '?'";
                sql = bindArguments(sql,new String[]{ categoryCode });
                cursor = database.rawQuery(sql,null);
            } else {
                String sql = "select * from categories where categoryCode = '?'";
                sql = bindArguments(sql,new String[]{ categoryCode });
                cursor = database.rawQuery(sql,null);
            }

            CursorReader cursorReader = new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            while (!cursorReader.cursor.isAfterLast()) {
                ParamMap row = new ParamMap();
                row.put("categoryCode",cursorReader.readText("categoryCode"));
                row.put("categoryName",cursorReader.readString("categoryName"));
                row.put("categoryAccount",cursorReader.readString("categoryAccount"));
                row.put("categoryIcon",cursorReader.readString("categoryIcon"));
                // categoryGroup exists only in the CdcAll query; in every other branch the missing
                // column reads as "".
                row.put("categoryGroup",cursorReader.readString("categoryGroup"));
                row.put("categoryNotes",cursorReader.readString("categoryNotes"));
                row.put("categoryType",cursorReader.readText("categoryType"));
                row.put("categoryBudget",cursorReader.readText("categoryBudget"));
                row.put("categoryIsDefault",cursorReader.readText("categoryIsDefault"));
                row.put("startDate",Integer.toString(cursorReader.readInt("startDate")));
                row.put("endDate",Integer.toString(cursorReader.readInt("endDate")));
                row.put("deletedMark",Integer.toString(cursorReader.readInt("deletedMark")));
                // freeText9 is exposed as "attrib"
                for (int i = 1; i < 10; i++) {
                    if (i == 9) {
                        row.put("attrib",cursorReader.readText("freeText" + i));
                    } else {
                        row.put("freeText" + i,cursorReader.readText("freeText" + i));
                    }
                    row.put("stamp" + i,cursorReader.readText("stamp" + i));
                    row.put("freeReal" + i,Integer.toString(cursorReader.readInt("freeReal" + i)));
                }
                // counter and the re-read icon are added only for the branches whose query selects
                // those columns.
                if (categoryCode.equals("currenciesAll")) row.put("counter",Integer.toString(cursorReader.readInt("counter")));
                if (categoryCode.equals("GroupedCustomers")) row.put("categoryIcon",cursorReader.readText("categoryIcon"));
                ret.add(row);
                cursorReader.cursor.moveToNext();
            }
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Writes the type number into categoryIsDefault of the given category, so getCategories finds
     * it when called with that number as a code. Other categories keep their value, so several
     * rows can carry the same number.
     */
    public boolean setCategoryDefault(String categoryCode, int categoryType) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "update categories set categoryIsDefault = ? where categoryCode = '?'";
                sql = bindArguments(sql, new String[]{ Integer.toString(categoryType), categoryCode});
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Returns -1 if the database did not open, 0 if no expense matches and 1 if one does. The
     * first mark receives a bare column name, idServer or expenseCode, and the second receives
     * stamp in quotes. Only the idServer search also requires entryType; that value is not bound,
     * so its quotes are doubled inline, and a null entryType becomes the text "null".
     */
    public int expenseExists(String stamp, boolean search_by_idServer, String entryType) {
        int ret = -1;
        if (openDatabase()) {
            ret = 0;
            String sql = "SELECT 1 FROM expenses WHERE ? = '?' " + (search_by_idServer ? "AND entryType = '"+String.valueOf(entryType).replace("'", "''")+"'" : "") + " LIMIT 1";
            sql = bindArguments(sql, new String[]{search_by_idServer ? "idServer" : "expenseCode", stamp });
            
            Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader =  new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            if (!cursorReader.cursor.isAfterLast()) { ret = 1; }
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Hard-deletes every expense of the entry type, whether or not it is marked deleted.
     */
    public boolean deleteExpensesByType(String entrytype) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "delete from expenses where entryType = '?'";
                sql = bindArguments(sql,new String[]{ entrytype });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Soft-deletes an expense and sets modifiedMark=1, so the "modified" filter of getExpenses
     * still returns it. A stamp without '-', or with '-' only at its start, is taken as a server
     * id (for example "5821") and is also matched on entryType. A stamp like "AB-3" is taken as a
     * local expenseCode.
     */
    public boolean markExpenseDeleted(String stamp, String entrytype) {
        boolean res = false;
        if (openDatabase()) {
            try {
                boolean server = (stamp.indexOf("-") <= 0);
                String sql;
                if (server) {
                    sql = "UPDATE expenses SET deletedMark=1, modifiedMark=1 WHERE idServer = '?' AND entryType = '?'";
                    sql = bindArguments(sql,new String[]{ stamp, entrytype });
                } else {
                    sql = "UPDATE expenses SET deletedMark=1, modifiedMark=1, stampClient='?' WHERE expenseCode = '?'";
                    sql = bindArguments(sql,new String[]{ entrytype, stamp });
                }
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Does nothing and returns false when hasServer is false. Otherwise it deletes by idServer or
     * expenseCode, using the same '-' rule as markExpenseDeleted, and returns true even if the
     * delete threw.
     */
    public boolean deleteExpense(String stamp, boolean hasServer) {
        boolean res = false;
        if ((hasServer) && (openDatabase())) {
            res = true;
            boolean server = (stamp.indexOf("-") <= 0);
            try {
                String sql;
                sql = "delete from expenses where " + ((server) ? "idServer" : "expenseCode") + " = '?'";
                sql = bindArguments(sql,new String[]{ stamp });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
        }
        return res;
    }
    /**
     * Inserts a new expense with modifiedMark=1 and deletedMark=0, so the "modified" filter picks
     * it up. Unlike the category writers, a failing execSQL makes it close and return false. The
     * argument array must match the marks one for one; a missing or extra value makes
     * bindArguments return its Err text, execSQL then fails, and false is returned.
     */
    public boolean insertExpense(String projectCodeRef,String projectIconRef,String categoryCodeRef,String categoryIconRef,int entryDate,String notes,String sendPackage,int sendDate,String sendDestination,String sendType,String sendNotes,String freeText1,String freeText2,String freeText3,double freeReal1,double freeReal2,double freeReal3,double value,String expenseCode,String currencyCodeRef,String currencySymbolRef,double currencyRate,String paymentCodeRef,String paymentIconRef,int refundable,String startTime,String endTime,String totalTime,String entryType,String status,double startKm,double endKm,double totalKm,String unitOfDistance,double yearlyDistance,String route,String mission, String idServer, String stampServer, String stampClient, String stampPic, String freeText19, String freeText18, String freeText17, String freeText16, String freeText15) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String sql = "INSERT INTO expenses (modifiedMark, deletedMark,projectCodeRef, projectIconRef, categoryCodeRef,categoryIconRef, entryDate, notes, sendPackage, sendDate,sendDestination, sendType, sendNotes, freeText1, freeText2, freeText3, freeReal1, freeReal2, freeReal3, value, currencyCodeRef, currencySymbolRef, currencyRate, paymentCodeRef, paymentIconRef, refundable, expenseCode, startTime, endTime, totalTime, entryType, status, startKm, endKm, totalKm, unitOfDistance , yearlyDistance , route , mission, idServer, stampServer, stampClient, stampPic, freeText19, freeText18, freeText17, freeText16, freeText15) VALUES (1, 0, '?', '?', '?', '?', ?, '?', '?', ?, '?', '?', '?', '?', '?', '?',  ?, ?, ?,  '?', '?', '?', ?, '?', '?', ?, '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?')";
                // The amount is formatted according to entryType before binding, and it is then
                // stored inside quotes as text.
                String convertedValue = convertExpenseValue(value, entryType);
                sql = bindArguments(sql,
                        new String[]{ projectCodeRef, asText(projectIconRef), categoryCodeRef, asText(categoryIconRef), Integer.toString(entryDate), asText(notes), sendPackage, Integer.toString(sendDate),
                                sendDestination, sendType, sendNotes, freeText1, freeText2, freeText3, Double.toString(freeReal1), Double.toString(freeReal2), Double.toString(freeReal3), convertedValue, currencyCodeRef,
                                asText(currencySymbolRef), Double.toString(currencyRate), paymentCodeRef, asText(paymentIconRef), Integer.toString(refundable), expenseCode, asText(startTime), asText(endTime), asText(totalTime), entryType, status,
                                formatDouble(startKm), formatDouble(endKm), formatDouble(totalKm), asText(unitOfDistance), formatDouble(yearlyDistance), asText(route), asText(mission),
                                idServer, stampServer, stampClient, stampPic, freeText19, freeText18, freeText17, freeText16, freeText15
                        });
                database.execSQL(sql);
            } catch(SQLiteException exception) {
                closeDatabase();
                return false;
                
            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Rewrites all fields of one expense, clears deletedMark and sets modifiedMark=1. expenseCode
     * is not in the SET list; it is only used to choose the row.
     */
    public boolean updateExpense(String projectCodeRef,String projectIconRef,String categoryCodeRef,String categoryIconRef,int entryDate,String notes,String sendPackage,int sendDate,String sendDestination,String sendType,String sendNotes,String freeText1,String freeText2,String freeText3,double freeReal1,double freeReal2,double freeReal3,double value,String expenseCode,String currencyCodeRef,String currencySymbolRef,double currencyRate,String paymentCodeRef,String paymentIconRef,int refundable,String startTime,String endTime,String totalTime,String entryType,String status,double startKm,double endKm,double totalKm,String unitOfDistance,double yearlyDistance,String route,String mission, String idServer, String stampServer, String stampClient, String stampPic, String freeText19, String freeText18, String freeText17, String freeText16, String freeText15) {
        boolean res = false;
        if (openDatabase()) {
            try {
                // A code containing "-" plus this device's code is treated as created here and
                // matched on expenseCode; anything else is matched on idServer using the idServer
                // argument. Example: device code 12 and expenseCode "Q-12" give where expenseCode
                // = 'Q-12'.
                String localSuffix = "-" + AppSettings.getDeviceCode();
                String cursorKey = ((expenseCode.contains(localSuffix)) ? "expenseCode" : "idServer");
                String cursorValue = ((expenseCode.contains(localSuffix)) ? expenseCode : idServer);

                // The last two marks receive the key column name (bare) and its value (quoted), so
                // they must stay last in both the template and the array.
                String sql = "UPDATE expenses SET deletedMark=0, modifiedMark=1, projectCodeRef='?', projectIconRef='?', categoryCodeRef='?', categoryIconRef='?', entryDate=?, notes='?', sendPackage='?', sendDate=?, sendDestination='?', sendType='?', sendNotes='?', freeText1='?', freeText2='?', freeText3='?', freeReal1=?, freeReal2=?, freeReal3=?, value='?', currencyCodeRef='?', currencySymbolRef='?', currencyRate=?, paymentCodeRef='?', paymentIconRef='?', refundable=?, startTime='?', endTime='?', totalTime='?',  entryType='?',  status='?', startKm='?',  endKm='?', TotalKm='?', unitOfDistance='?' , yearlyDistance='?' , route='?' , mission='?',idServer='?', stampServer='?', stampClient='?', stampPic='?', freeText19='?' , freeText18='?' , freeText17='?' , freeText16='?', freeText15='?'  where ? = '?'";
                String convertedValue = convertExpenseValue(value, entryType);
                sql = bindArguments(sql,
                        new String[]{ projectCodeRef, asText(projectIconRef), categoryCodeRef, asText(categoryIconRef), Integer.toString(entryDate), asText(notes), sendPackage, Integer.toString(sendDate),
                                sendDestination, sendType, sendNotes, freeText1, freeText2, freeText3, Double.toString(freeReal1), Double.toString(freeReal2), Double.toString(freeReal3), convertedValue, currencyCodeRef,
                                asText(currencySymbolRef), Double.toString(currencyRate), paymentCodeRef, asText(paymentIconRef), Integer.toString(refundable), asText(startTime), asText(endTime), asText(totalTime), entryType, status,
                                formatDouble(startKm), formatDouble(endKm), formatDouble(totalKm), asText(unitOfDistance), formatDouble(yearlyDistance), asText(route), asText(mission),
                                idServer, stampServer, stampClient, stampPic, freeText19, freeText18, freeText17, freeText16, freeText15, cursorKey, cursorValue
                        });
                database.execSQL(sql);
            } catch(SQLiteException exception) {
                closeDatabase();
                return false;

            }
            closeDatabase();
            res = true;
        }
        return res;
    }

    public RowList getExpenseSuggestions(int byColumn) {
        // returns the distinct routes (2001) or missions, most used first
		RowList ret = new RowList();
        if (openDatabase()) {
            // Any byColumn other than 2001 selects mission.
            String column = (byColumn == 2001) ? "route" : "mission";
            // The column name is one of two fixed words, so it is joined in directly. Empty and
            // deleted values are left out, and the usage count orders the rows.
            String sql = "SELECT * FROM (SELECT count(*) AS counts, expenses."+column+" AS data FROM expenses WHERE NOT expenses."+column+"='' AND NOT expenses.deletedMark=1 GROUP BY expenses."+column+") ORDER BY counts DESC";
            Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader =  new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            // db dataset loading
            while (!cursorReader.cursor.isAfterLast()) {
                ParamMap row = new ParamMap();
                row.put("data",cursorReader.readString("data"));
                ret.add(row);
                cursorReader.cursor.moveToNext();
            }
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Returns expenses joined with their category, project, payment and currency categories,
     * chosen by filterType. byCode and byProject use filter as one value, byCodeInList takes a
     * comma-separated list, and the other types ignore filter. An unknown filterType falls back to
     * all non-deleted rows. fullDatabase, modified and notSyncronized also include deleted rows.
     */
    public RowList getExpenses(String filter, String filterType) {
		RowList ret = new RowList();
        if (openDatabase()) {
            String sql = "";
            String[] selectionArgs = null;
            if ("byCode".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE expenseCode = '?'";
                sql = bindArguments(sql,new String[]{ filter });
            } else if ("byCodeInList".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE expenseCode IN (" + "%s" + ")";
                // Only this branch uses real SQLite binding: the values from splitValueList go to
                // rawQuery as selectionArgs, one '?' each. Example: "'A-1','B-2'" becomes IN (?,?)
                // with arguments A-1 and B-2. bindArguments is not run here, so quotes inside
                // values need no doubling.
                selectionArgs = splitValueList(filter);
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < selectionArgs.length; i++) {
                    placeholders.append(i == 0 ? "?" : ",?");
                }
                sql = sql.replace("%s", placeholders.toString());
            } else if ("byProject".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE NOT expenses.deletedMark=1 AND projectCodeRef = '?'  ORDER BY entryDate DESC";
                sql = bindArguments(sql,new String[]{ filter });
            } else if ("UnsentByProjectByDate".equals(filterType)) {
                // sendDate = 0 marks an unsent expense; the SentBySendDate branch below uses
                // sendDate > 0.
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE NOT expenses.deletedMark=1 AND sendDate = 0  ORDER BY projectCodeRef, entryDate ASC";
            } else if ("SentBySendDate".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE NOT expenses.deletedMark=1 AND sendDate > 0  ORDER BY sendDate ASC, projectCodeRef";
            } else if ("all".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE NOT expenses.deletedMark=1 ORDER BY entryDate DESC";
            } else if ("fullDatabase".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " ORDER BY entryType DESC, entryDate ASC";
            } else if ("modified".equals(filterType)) {
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE expenses.modifiedMark=1 ORDER BY entryType DESC, entryDate ASC";
            } else if ("notSyncronized".equals(filterType)) {
                // Selects rows whose idServer is still empty.
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE expenses.idServer='' ORDER BY entryType DESC, entryDate ASC";
            } else { //default "not removed"
                sql = "select expenses.*, cat.categoryName, cat.categoryIcon, cat.categoryAccount, prj.categoryName AS projectName, prj.categoryIcon AS projectIcon, prj.categoryAccount AS projectAccount, pay.categoryName AS paymentName, pay.categoryIcon AS paymentIcon, pay.categoryAccount AS paymentAccount, cur.categoryAccount AS currencyAccount, cur.categoryNotes AS currencySymbol FROM expenses LEFT OUTER JOIN categories cat ON expenses.categoryCodeRef = cat.categoryCode LEFT OUTER JOIN categories prj ON expenses.projectCodeRef = prj.categoryCode LEFT OUTER JOIN categories pay ON expenses.paymentCodeRef = pay.categoryCode LEFT OUTER JOIN categories cur ON expenses.currencyCodeRef = cur.categoryCode " + " WHERE NOT expenses.deletedMark=1 ";
            }
            Cursor cursor = database.rawQuery(sql,selectionArgs);
            CursorReader cursorReader = new CursorReader(cursor);
            // readRows has already closed the cursor when it returns.
            ret = readRows(cursorReader);
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }
    /**
     * Stores the server's id and stamp on an expense. A stamp containing "-" plus the device code
     * is matched on expenseCode. Any other stamp is matched on idServer equal to the new idServer,
     * so only a row that already carries that id is touched. The entryType must match in both
     * cases.
     */
    public boolean updateExpenseServerId(String stamp, String idServer, String stampServer, String expenseType) {
        boolean res = false;
        if (openDatabase()) {
            try {
                String localSuffix = "-" + AppSettings.getDeviceCode();
                String cursorKey = ((stamp.contains(localSuffix)) ? "expenseCode" : "idServer");
                String cursorValue = ((stamp.contains(localSuffix)) ? stamp : idServer);
                String sql = "UPDATE expenses SET idServer='?', stampServer='?' where ? = '?' AND entryType = '?' ";
                sql = bindArguments(sql,new String[]{ idServer, stampServer, cursorKey, cursorValue, expenseType });
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    /**
     * Builds the next code as major-minor. major is the device code in base 26. minor is one more
     * than the minor part of the newest freeText19 that starts with major, where newest means
     * highest stampClient. Example: if that part decodes to 5, the result ends in encodeBase26(6);
     * with no earlier value it ends in encodeBase26(1). The code is only returned, so it has to be
     * saved in freeText19 before a later call can count past it.
     */
    public String nextExpenseCode() {
        String ret = "";
        // parseInt throws NumberFormatException if the device code is not a decimal number. A
        // device code of 0 gives an empty major, and the LIKE then matches every freeText19.
        String major = encodeBase26(Integer.parseInt(AppSettings.getDeviceCode()));
        if (openDatabase()) {
            String sql = "SELECT freeText19 FROM expenses WHERE freeText19 LIKE '"+major+"%' ORDER BY stampClient DESC LIMIT 1";
            Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader =  new CursorReader(cursor);
		    cursorReader.cursor.moveToFirst();
		    while (!cursorReader.cursor.isAfterLast()) {
    			ParamMap row = new ParamMap();
			    ret = cursorReader.readText("freeText19");
			    cursorReader.cursor.moveToNext();
            }
            cursorReader.cursor.close();
        }
        closeDatabase();
        int minor = 0;
        if (!ret.equals("")) {
            // Only a value with exactly one '-' is parsed; anything else restarts minor at 0. A
            // decoded value of 0 or less also falls back to 0; this happens, for example, when a
            // character not in the alphabet adds -1 times its place value.
            String[] parts = ret.split("-");
            if (parts.length == 2) {
                minor = decodeBase26(parts[1]);
                if (minor <= 0) {
                    minor = 0;
                }
            }
        }
        ret = major + "-" + encodeBase26(minor+1);
        return ret;
    }
    /**
     * Returns the local expenseCode for a server id and entry type, or "-1" when there is no such
     * row or the database didn't open.
     */
    public String getExpenseCode(String server, String type) {
        String ret = "-1";
        if (openDatabase()) {
            String sql = "select * from expenses where idServer = '?' AND entryType='?' LIMIT 1";
            sql = bindArguments(sql,new String[]{ server, type });
            Cursor cursor = database.rawQuery(sql,null);
            CursorReader cursorReader = new CursorReader(cursor);
            cursorReader.cursor.moveToFirst();
            if (!cursorReader.cursor.isAfterLast()) {
                ret = cursorReader.readText("expenseCode");
            }
            cursorReader.cursor.close();
        }
        closeDatabase();
        return ret;
    }

    /**
     * Adds each character's alphabet index times the power of 26 for its place from the right. For
     * example, a two-character string whose characters sit at indexes 1 and 0 gives 1*26+0 = 26. A
     * character missing from the alphabet counts as -1, and null or "" gives 0.
     */
    private int decodeBase26 (String c) {
        int ret = 0;
        if (c == null) return 0;
        if (c.equals("")) return 0;
        for (int i = 0; i < c.length(); i++) {
            ret += alphabet.indexOf(Character.toString(c.charAt(i)))*(int)Math.pow(26,c.length() - i - 1);
        }
        return ret;
    }
    /**
     * Takes the remainder by 26 as the next digit from the right and divides until nothing is
     * left. So 27 gives the index-1 character twice, and 26 gives the index-1 character followed
     * by the index-0 character. 0 and negative values give "" because the loop never runs. The
     * result never starts with the index-0 character, so decodeBase26 reverses it for every
     * positive value.
     */
    private String encodeBase26 (int value) {
        String ret = "";
        if (value == 0) return "";
        int conv = value;
        while (conv > 0) {
            int rem = conv % 26;
            ret = alphabet.charAt(rem) + ret;
            conv = conv /26;
        }
        return ret;
    }
    /**
     * Runs caller-built SQL as it is, with no binding. Like the other writers, it returns true
     * once the database opened, whether or not the statement succeeded.
     */
    public boolean executeSql(String sql) {
        boolean res = false;
        if (openDatabase()) {
            try {
                database.execSQL(sql);
            } catch(SQLiteException exception) {

            }
            closeDatabase();
            res = true;
        }
        return res;
    }
    

    /**
     * Reads named columns from the cursor's current row with fallbacks: a missing column, or a
     * cursor without columns, gives 0 or "". Callers move and close the cursor themselves through
     * the public field.
     */
    private class CursorReader {
        public Cursor cursor;
        public CursorReader(Cursor _cursor) {
            cursor = _cursor;
        }
        
        public double readDouble(String columnName) {
            double ret = 0;
            if (cursor.getColumnCount() > 0) {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0) {
                    ret = cursor.getDouble(index);
                }
            }
            return ret;
        }
        
        /**
         * A NULL value also becomes ""; readText below behaves the same way.
         */
        public String readString(String columnName) {
            String ret = "";
            if (cursor.getColumnCount() > 0) {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0) {
                    String read = cursor.getString(index);
                    if (read != null) {
                        ret = read;
                    }
                }
            }
            return ret;
        }
        
        /**
         * Behaves exactly like readDouble; readRows uses it for currencyRate.
         */
        public double readRealValue(String columnName) {
            double ret = 0;
            if (cursor.getColumnCount() > 0) {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0) {
                    ret = cursor.getDouble(index);
                }
            }
            return ret;
        }
        
        public int readInt(String columnName) {
            int ret = 0;
            if (cursor.getColumnCount() > 0) {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0) {
                    ret = cursor.getInt(index);
                }
            }
            return ret;
        }

        public String readText(String columnName) {
            String ret = "";
            if (cursor.getColumnCount() > 0) {
                int index = cursor.getColumnIndex(columnName);
                if (index >= 0) {
                    String read = cursor.getString(index);
                    if (read != null) {
                        ret = read;
                    }
                }
            }
            return ret;
        }
    }


}
