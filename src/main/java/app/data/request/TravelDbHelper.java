/*
 * Opens a per-user SQLite database through SQLiteOpenHelper. The file name is derived from
 * AppSettings when the helper is constructed. On first creation it defines three tables. The first
 * is categories, for codes with budgets and validity dates. The second is expenses, where expense,
 * time, km and shipment rows share one table and are told apart by the entryType column, along
 * with sync marks and timestamps. The third is infoTable, which stores a version number per table
 * name. deleteDatabaseFile derives the name again, so it removes the file for the settings current
 * at that moment.
 */
package app.data.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for request database and table management. Write here the
 * structure of each tables and its content
 */
public class TravelDbHelper extends SQLiteOpenHelper {

    /**
     * Kept from the constructor because deleteDatabaseFile needs a Context to call deleteDatabase.
     */
    private Context context;

    /**
     * The database name is fixed here from the current user settings. SQLiteOpenHelper opens the
     * file lazily, on the first getReadableDatabase or getWritableDatabase call, and compares the
     * stored version with the version given here.
     */
    public TravelDbHelper(Context context, int version) {
        super(context, databaseName(), null, version);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, inside a
     * transaction, so a failing statement leaves no half-built schema. The sized types such as
     * text(20,0) only set SQLite column affinity; lengths are not enforced. In expenses,
     * modifiedMark defaults to 1 and sentMark to 0, so newly inserted rows start out flagged as
     * modified and not sent. unitOfDistance defaults to 'km'.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Categories (Authority codes for project, expenses type, currency,
        // distance type, distance vehicle, places, tasks)
        db.execSQL("CREATE TABLE categories (_id integer primary key autoincrement, "
                // Authority codes custom for Mobile Travel
                + "categoryCode text(20,0), "
                + "categoryName text(256,0), "
                + "categoryAccount text(256,0), "
                + "categoryBudget real(18,2), "
                + "categoryNotes text(1024,0), "
                + "categoryIcon text(256,0), "
                + "categoryIsDefault integer, "
                + "categoryType integer, "
                + "status text(256,0), "
                + "freeText1 text(1024,0), "
                + "freeText2 text(1024,0), "
                + "freeText3 text(1024,0), "
                + "freeText4 text(1024,0), "
                + "freeText5 text(1024,0), "
                + "freeText6 text(1024,0), "
                + "freeText7 text(1024,0), "
                + "freeText8 text(1024,0), "
                + "freeText9 text(1023,0), "
                + "freeText10 text(1024,0), "
                + "freeText11 text(1024,0), "
                + "freeText12 text(1024,0), "
                + "freeText13 text(1024,0), "
                + "freeText14 text(1024,0), "
                + "freeText15 text(1024,0), "
                + "freeText16 text(1024,0), "
                + "freeText17 text(1024,0), "
                + "freeText18 text(1024,0), "
                + "freeText19 text(1024,0), "
                + "freeReal1 real(18,5), "
                + "freeReal2 real(18,5), "
                + "freeReal3 real(18,5), "
                + "freeReal4 real(18,5), "
                + "freeReal5 real(18,5), "
                + "freeReal6 real(18,5), "
                + "freeReal7 real(18,5), "
                + "freeReal8 real(18,5), "
                + "freeReal9 real(18,5), "
                // Generic
                + "stamp1 text(50,0), "
                + "stamp2 text(50,0), "
                + "stamp3 text(50,0), "
                + "stamp4 text(50,0), "
                + "stamp5 text(50,0), "
                + "stamp6 text(50,0), "
                + "stamp7 text(50,0), "
                + "stamp8 text(50,0), "
                + "stamp9 text(50,0), "
                // Local management
                + "startDate integer(14,0) DEFAULT 20010101, "
                + "endDate integer(14,0) DEFAULT 20201231, "
                + "deletedMark integer(5,0) DEFAULT 0 "
                + ")");

        // Expense Entries
        db.execSQL("CREATE TABLE expenses (_id integer primary key autoincrement, "
                // Expense/time table standard ids
                + "expenseCode text(20,0), "
                + "projectCodeRef text(50,0), "
                + "projectIconRef text(256,0), "
                + "categoryCodeRef text(50,0), "
                + "categoryIconRef text(256,0), "
                + "currencyCodeRef text(20,0), "
                + "currencySymbolRef text(256,0), "
                + "currencyRate real(18,5), "
                + "paymentCodeRef text(20,0), "
                + "paymentIconRef text(256,0), "
                + "entryDate integer(14,0), "
                + "value text(50,0), "
                + "refundable integer(14,0), "
                + "notes text(1024,0), "
                // Time entry
                + "startTime text(50,0), "
                + "endTime text(50,0), "
                + "totalTime text(50,0), "
                // Km entry
                + "startKm text(50,0), "
                + "endKm text(50,0), "
                + "totalKm text(50,0), "
                // Shipment entry
                + "sendPackage text(50,0), "
                + "sendDate integer(14,0), "
                + "sendDestination text(256,0), "
                + "sendType text(256,0), "
                + "sendNotes text(1024,0), "
                // Time, Km or an empty string for expenses
                + "entryType text(50,0), "
                + "status text(256,0), "
                // Custom fields
                + "freeText1 text(1024,0), "
                + "freeText2 text(1024,0), "
                + "freeText3 text(1024,0), "
                + "freeText4 text(1024,0), "
                + "freeText5 text(1024,0), "
                + "freeText6 text(1024,0), "
                + "freeText7 text(1024,0), "
                + "freeText8 text(1024,0), "
                + "freeText9 text(1024,0), "
                + "freeText10 text(1024,0), "
                + "freeText11 text(1024,0), "
                + "freeText12 text(1024,0), "
                + "freeText13 text(1024,0), "
                + "freeText14 text(1024,0), "
                + "freeText15 text(1024,0), "
                + "freeText16 text(1024,0), "
                + "freeText17 text(1024,0), "
                + "freeText18 text(1024,0), "
                + "freeText19 text(1024,0), "
                + "freeReal1 real(18,5), "
                + "freeReal2 real(18,5), "
                + "freeReal3 real(18,5), "
                + "freeReal4 real(18,5), "
                + "freeReal5 real(18,5), "
                + "freeReal6 real(18,5), "
                + "freeReal7 real(18,5), "
                + "freeReal8 real(18,5), "
                + "freeReal9 real(18,5), " + "stamp1 text(50,0), " + "stamp2 text(50,0), "
                + "stamp3 text(50,0), " + "stamp4 text(50,0), " + "stamp5 text(50,0), "
                + "stamp6 text(50,0), " + "stamp7 text(50,0), " + "stamp8 text(50,0), "
                + "stamp9 text(50,0), "
                // Local management
                + "idServer text(20,0), " + "stampPic text(50,0), "
                + "deletedMark integer(5,0) DEFAULT 0, "
                + "stampClient text(50,0), " + "stampServer text(50,0), "
                + "sentMark integer(5,0) DEFAULT 0, "
                + "modifiedMark integer(5,0) DEFAULT 1, "
                + "lockedMark integer(5,0) DEFAULT 0, " + "stampClientUtc text(50,0), "
                // Km
                + "unitOfDistance text(50,0) DEFAULT 'km', "
                + "yearlyDistance text(50,0), " + "route text(1024,0), "
                + "mission text(1024,0)" + ")");

        // Info table
        db.execSQL("CREATE TABLE infoTable (_id integer primary key autoincrement, "
                + "tableName text(50,0) , " + "version real(12,4) , "
                + "freeText1 text(150,0) , "
                + "freeText2 text(150,0) , " + "freeText3 text(150,0) , "
                + "freeReal1 real(18,5) , "
                + "freeReal2 real(18,5) , " + "freeReal3 real(18,5) "
                + ")");

        // Runs after the three fixed tables exist and within the same onCreate transaction, so
        // anything it adds can refer to them.
        createTables(db);
    }

    /**
     * Receives the same open handle that onCreate was given.
     */
    private void createTables(SQLiteDatabase db) {
    }

    // Database name built from the current settings
    public static String databaseName() {
        // Lower-cases and then trims both settings. For example, user code " Abc " and
        // getRapporto() "R1" give "travel_abc_r1_0.db". Different users or getRapporto values
        // therefore get separate database files.
        return "travel_"
                + AppSettings.getUserCode().toLowerCase().trim() + "_"
                + AppSettings.getRapporto().toLowerCase()
                .trim() + "_" + "0" + ".db";
    }

    /**
     * Deletes the file named by the current settings. If getUserCode or getRapporto changed after
     * this helper was built, this targets a different file from the one the helper opened.
     */
    public void deleteDatabaseFile() {
        context.deleteDatabase(databaseName());
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is lower than the constructor's version.
     * Tables created by onCreate stay as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Not used
    }

}
