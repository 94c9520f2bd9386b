/*
 * Applies a batch of server-supplied master-data lists and expense entry lists to the local
 * database through DbAdapter, one record at a time. startOperations loads the batch into entries,
 * counts the work, sends a start message and hands off to runBatch. runBatch walks every list key
 * in a fixed order on a background thread, calling the insert, update, delete and confirm methods.
 * After each record the counters advance and sendStatus posts progress to the caller's Handler.
 * Stopping works through shared flags: requestStop, then the next sendStatus clears proceed, and
 * every loop and step checks proceed. startProjectInsert and startVehicleInsert reuse insertItems
 * synchronously and without messages.
 */
package app.data.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class TravelBatchOperations {
    /**
     * Context used to open a new DbAdapter in each list method and to store the timestamp at the
     * end of a batch; set by every start method.
     */
    private Context appContext;
    /**
     * Batch payload keyed by list name such as "itemsArray-InsertList-ProjectEntriesDict"; each
     * key holds a RowList of ParamMap records. Replaced wholesale by each start method and read by
     * the worker thread.
     */
    ParamMap entries = new ParamMap();
    /**
     * When true, sendStatus returns at once, so no Handler is needed and a pending stop request is
     * never turned into proceed = false.
     */
    private Boolean silent = false;
    /**
     * Sent as "ExceptionErrNum" only in the "FINISHED-WITHERROR" message.
     */
    private int errorNumber;
    /**
     * Compared with "" at the end of runBatch, so setUserCode must be called before
     * startOperations whenever the batch runs to completion.
     */
    private String userCode;
    private Thread worker;

    /**
     * True from the start of runBatch until its thread has sent the final message; the silent
     * single-insert methods never change it.
     */
    public boolean running = false;
    /**
     * Checked before every step in runBatch and before every record in the list loops; once false,
     * the rest of the batch is skipped.
     */
    private boolean proceed = true;
    /**
     * Set by requestStop and consumed by the next sendStatus, which turns it into proceed = false
     * after posting that message.
     */
    private boolean stopRequested = false;

    /**
     * Number of records handled so far; each list method adds one per record even when nothing was
     * written for it, and generateTempId derives its suffix from it.
     */
    private int processedCount = 0;
    /**
     * Expected record count for progress messages, taken from countPendingItems, or fixed at 1 for
     * the single-insert methods.
     */
    private int totalCount = 0;

    /**
     * Batch kind chosen by the caller, echoed as "type" in every message; the single-insert
     * methods set it to their list's type code.
     */
    private int batchType;
    /**
     * Receiver of progress messages; it must be non-null whenever silent is false, because
     * sendStatus posts to it unconditionally.
     */
    public Handler handler;

    /**
     * Applied to every IdClient value before it is used as a local key, both for lookups and
     * writes, but never to IdServer values or to codes returned by getExpenseCode.
     */
    private String encodeId(String value) {
        return TravelXml.formatCode(value);
    }

    /**
     * Invia al chiamante un aggiornamento di stato del batch.
     */
    private void sendStatus(String phase) {
        // Silent runs exit here before the stop check below, so requestStop has no effect on
        // startProjectInsert or startVehicleInsert.
        if (silent) {
            return;
        }

        // Every message carries "Caller", "type" and a "Selector" naming the event; the phase
        // string chooses which counters are added.
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString("Caller", "TravelBatchOperations");
        data.putInt("type", this.batchType);

        // The start message carries only the total; the per-record and final messages also carry
        // currentOperation, so the receiver can compute progress such as 3 of 40.
        if ("STARTED-OPERATIONS".equals(phase)) {
            data.putString("Selector", "didStartedOperationsWithCount");
            data.putInt("totalOperations", this.totalCount);
        } else if ("FINISHED-SINGLE-OPERATION".equals(phase)) {
            data.putString("Selector", "didFinishedSingleOperationWithNumber");
            data.putInt("currentOperation", this.processedCount);
            data.putInt("totalOperations", this.totalCount);
        } else if ("FINISHED-OPERATIONS".equals(phase)) {
            data.putString("Selector", "didFinishedOperationsWithId");
            data.putInt("currentOperation", this.processedCount);
            data.putInt("totalOperations", this.totalCount);
        } else if ("FINISHED-WITHERROR".equals(phase)) {
            data.putString("Selector", "didFinishedWithErrorNumber");
            data.putInt("currentOperation", this.processedCount);
            data.putInt("totalOperations", this.totalCount);
            data.putInt("ExceptionErrNum", errorNumber);
        } else {
            // An unknown phase still sends a message, with an empty Selector and no counters.
            data.putString("Selector", "");
        }

        message.setData(data);
        // Handler.sendMessage queues the message on the handler's own thread, so the batch thread
        // can report without touching the UI directly.
        handler.sendMessage(message);

        // The stop request is applied only after the current message is sent, so the receiver
        // still sees the record that just finished before the loops stop at their next proceed
        // check.
        if (stopRequested) {
            proceed = false;
            stopRequested = false;
        }
    }

    /**
     * Genera identificativi temporanei per record senza id client.
     */
    private String generateTempId() {
        // The remainder lies in 0..998, so the suffix always has exactly three digits; for
        // example, processedCount 1005 gives 6, formatted as "006".
        int rand = processedCount % 999;
        // The escaped percent signs build the format string "%03d" from the width 3.
        String format = String.format("%%0%dd", 3);
        String suffix = String.format(format, rand);

        // The id joins the value of AppUtils.secondsSince2012(), the three-digit suffix, a dash
        // and the device code; records processed in the same second get different suffixes as
        // processedCount grows.
        return AppUtils.secondsSince2012() + suffix + "-" + AppSettings.getDeviceCode();
    }

    /**
     * Conta quanti elementi sono da elaborare nel flusso batch.
     */
    private int countPendingItems() {
        // These keys cover the insert, update, logical-delete and physical-delete lists of the
        // seven master-data kinds, plus the entry insert, update, delete and response lists.
        RowList arrayKeys = new RowList();
        arrayKeys.addObjects(new Object[] {"itemsArray-InsertList-ProjectEntriesDict",
                "itemsArray-InsertList-TimeTypeEntriesDict",
                "itemsArray-InsertList-CategoryEntriesDict",
                "itemsArray-InsertList-PaymentEntriesDict",
                "itemsArray-InsertList-CurrencyEntriesDict",
                "itemsArray-InsertList-VehiclesEntriesDict",
                "itemsArray-InsertList-CdcEntriesDict",
                "itemsArray-UpdateList-ProjectEntriesDict",
                "itemsArray-UpdateList-TimeTypeEntriesDict",
                "itemsArray-UpdateList-CategoryEntriesDict",
                "itemsArray-UpdateList-PaymentEntriesDict",
                "itemsArray-UpdateList-CurrencyEntriesDict",
                "itemsArray-UpdateList-VehiclesEntriesDict",
                "itemsArray-UpdateList-CdcEntriesDict",
                "itemsArray-DeleteList-ProjectEntriesDict",
                "itemsArray-DeleteList-TimeTypeEntriesDict",
                "itemsArray-DeleteList-CategoryEntriesDict",
                "itemsArray-DeleteList-PaymentEntriesDict",
                "itemsArray-DeleteList-CurrencyEntriesDict",
                "itemsArray-DeleteList-VehiclesEntriesDict",
                "itemsArray-DeleteList-CdcEntriesDict",
                "itemsArray-PhysicalDeleteList-ProjectEntriesDict",
                "itemsArray-PhysicalDeleteList-TimeTypeEntriesDict",
                "itemsArray-PhysicalDeleteList-CategoryEntriesDict",
                "itemsArray-PhysicalDeleteList-PaymentEntriesDict",
                "itemsArray-PhysicalDeleteList-CurrencyEntriesDict",
                "itemsArray-PhysicalDeleteList-VehiclesEntriesDict",
                "itemsArray-PhysicalDeleteList-CdcEntriesDict",
                "itemsArray-InsertList-TimeEntriesDict",
                "itemsArray-InsertList-ExpenseEntriesDict",
                "itemsArray-InsertList-KmEntriesDict",
                "itemsArray-UpdateList-TimeEntriesDict",
                "itemsArray-UpdateList-ExpenseEntriesDict",
                "itemsArray-UpdateList-KmEntriesDict",
                "itemsArray-DeleteList-TimeEntriesDict",
                "itemsArray-DeleteList-ExpenseEntriesDict",
                "itemsArray-DeleteList-KmEntriesDict",
                "itemsArray-ResponseList-TimeEntriesDict",
                "itemsArray-ResponseList-ExpenseEntriesDict",
                "itemsArray-ResponseList-KmEntriesDict"});

        // The sum becomes totalCount in startOperations; a key whose list is empty adds zero.
        int total = 0;
        for (int i = 0; i < arrayKeys.count(); i++) {
            RowList subEntries = entries.getSubMap(arrayKeys.get(i));
            total += subEntries.count();
        }

        return total;
    }

    /**
     * Maps the placeholder timestamp "0001-01-01T00:00:00" to an empty string before it is stored;
     * any other value, including an empty one, passes through unchanged.
     */
    private String normalizeDate(String value) {
        if ("0001-01-01T00:00:00".equals(value)) {
            return "";
        }
        return value;
    }

    /**
     * Avvia il thread che esegue in ordine le operazioni del batch.
     */
    private void runBatch() {
        // Set on the caller's thread before the worker starts, so a caller checking running right
        // after startOperations already sees true.
        running = true;

        // The whole batch runs on this one thread, so the list methods execute strictly one after
        // another in the order below.
        Thread th = new Thread("BatchDbOperations") {
            @Override
            public void run() {
                worker = Thread.currentThread();

                // Master-data inserts come first, each paired with the type code that insertItems
                // appends to Code to form the local key: projects 100, time types 900, categories
                // 0, payments 300, currencies 200, vehicles 1000, cost centres 2000.
                if (proceed) {insertItems("itemsArray-InsertList-ProjectEntriesDict", 100);}
                if (proceed) {insertItems("itemsArray-InsertList-TimeTypeEntriesDict", 900);}
                if (proceed) {insertItems("itemsArray-InsertList-CategoryEntriesDict", 0);}
                if (proceed) {insertItems("itemsArray-InsertList-PaymentEntriesDict", 300);}
                if (proceed) {insertItems("itemsArray-InsertList-CurrencyEntriesDict", 200);}
                if (proceed) {insertItems("itemsArray-InsertList-VehiclesEntriesDict", 1000);}
                if (proceed) {insertItems("itemsArray-InsertList-CdcEntriesDict", 2000);}
                // Updates use the same type codes, so an update finds the row that an insert built
                // under the same key.
                if (proceed) {updateItems("itemsArray-UpdateList-ProjectEntriesDict", 100);}
                if (proceed) {updateItems("itemsArray-UpdateList-TimeTypeEntriesDict", 900);}
                if (proceed) {updateItems("itemsArray-UpdateList-CategoryEntriesDict", 0);}
                if (proceed) {updateItems("itemsArray-UpdateList-PaymentEntriesDict", 300);}
                if (proceed) {updateItems("itemsArray-UpdateList-CurrencyEntriesDict", 200);}
                if (proceed) {updateItems("itemsArray-UpdateList-VehiclesEntriesDict", 1000);}
                if (proceed) {updateItems("itemsArray-UpdateList-CdcEntriesDict", 2000);}
                // Logical deletes run before physical deletes, and all master-data work finishes
                // before any entry is written, so entries added in this batch can reference keys
                // created earlier in it.
                if (proceed) {deleteItems("itemsArray-DeleteList-ProjectEntriesDict", 100, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-TimeTypeEntriesDict", 900, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-CategoryEntriesDict", 0, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-PaymentEntriesDict", 300, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-CurrencyEntriesDict", 200, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-VehiclesEntriesDict", 1000, false);}
                if (proceed) {deleteItems("itemsArray-DeleteList-CdcEntriesDict", 2000, false);}
                // The true flag makes deleteItems remove the rows instead of flagging them.
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-ProjectEntriesDict", 100, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-TimeTypeEntriesDict", 900, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-CategoryEntriesDict", 0, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-PaymentEntriesDict", 300, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-CurrencyEntriesDict", 200, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-VehiclesEntriesDict", 1000, true);}
                if (proceed) {deleteItems("itemsArray-PhysicalDeleteList-CdcEntriesDict", 2000, true);}
                // Entry lists go through insert, update, logical delete and physical delete in
                // turn for time, km and expense entries, after all master data.
                if (proceed) {insertEntries("itemsArray-InsertList-TimeEntriesDict");}
                if (proceed) {insertEntries("itemsArray-InsertList-KmEntriesDict");}
                if (proceed) {insertEntries("itemsArray-InsertList-ExpenseEntriesDict");}
                if (proceed) {updateEntries("itemsArray-UpdateList-TimeEntriesDict");}
                if (proceed) {updateEntries("itemsArray-UpdateList-KmEntriesDict");}
                if (proceed) {updateEntries("itemsArray-UpdateList-ExpenseEntriesDict");}
                if (proceed) {deleteEntries("itemsArray-DeleteList-TimeEntriesDict", false);}
                if (proceed) {deleteEntries("itemsArray-DeleteList-KmEntriesDict", false);}
                if (proceed) {deleteEntries("itemsArray-DeleteList-ExpenseEntriesDict", false);}
                if (proceed) {deleteEntries("itemsArray-PhysicalDeleteList-TimeEntriesDict", true);}
                if (proceed) {deleteEntries("itemsArray-PhysicalDeleteList-KmEntriesDict", true);}
                if (proceed) {deleteEntries("itemsArray-PhysicalDeleteList-ExpenseEntriesDict", true);}
                // Server confirmations come last, attaching IdServer to local entries that may
                // have been inserted earlier in this same batch.
                if (proceed) {confirmResponses("itemsArray-ResponseList-TimeEntriesDict");}
                if (proceed) {confirmResponses("itemsArray-ResponseList-KmEntriesDict");}
                if (proceed) {confirmResponses("itemsArray-ResponseList-ExpenseEntriesDict");}

                // The sync timestamp is saved only when no stop was applied, so a stopped batch
                // leaves the previous timestamp in place.
                if (proceed && ! userCode.equals("")) {
                    LoginPrefs.setTravelLastTimeStamp(appContext, userCode);
                }

                // The final message is sent whether the batch completed or was stopped; its
                // currentOperation shows how far it got.
                sendStatus("FINISHED-OPERATIONS");
                running = false;
            }
        };

        th.start();
    }

    /**
     * A value of exactly eight characters keeps its first five, with dots turned into colons:
     * "09.30.00" becomes "09:30" and "09:30:00" also becomes "09:30". Any other length gives "".
     */
    private String formatTime(String value) {
        if (value.length() == 8) {
            return value.substring(0, 5).replace('.', ':');
        }
        return "";
    }

    /**
     * Cancella le voci elencate nel batch, in modo fisico o logico.
     */
    protected void deleteItems(String keyItemsList, int idDefaultType, boolean isPhysicalDelete) {
        // One ParamMap is reused for every record, cleared and refilled on each pass.
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyItemsList);

        DbAdapter db = new DbAdapter(appContext);

        for (int i = 0; i < keyList.count(); i++) {
            // The stop check comes before any work, so the record that was in progress when stop
            // took effect is always finished.
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            String key;

            // Currency rows are keyed by Code alone, and every other kind by Code plus "-" and the
            // type code; this matches the keys that insertItems and updateItems build, for example
            // Code "P1" with type 100 gives "P1-100".
            if (keyItemsList.contains("Currency")) {
                key = keyData.getString("Code");
            } else {
                key = keyData.getString("Code") + "-" + idDefaultType;
            }

            // The key is passed to the category delete methods for every master-data kind,
            // including currencies and vehicles.
            if (isPhysicalDelete) {
                db.deleteCategory(key);
            } else {
                db.markCategoryDeleted(key);
            }

            // The counter advances and a progress message is sent for every record, including ones
            // whose key matched no row.
            processedCount++;
            this.sendStatus("FINISHED-SINGLE-OPERATION");
        }
    }

    /**
     * Deletes local expense rows for one entry list, choosing the row by client id first and
     * server id second. The section is "Km" or "Time" from the list name, or "" for expense lists.
     * A record whose IdClient is "" or "0" and which has no IdServer key changes nothing but is
     * still counted.
     */
    protected void deleteEntries(String keyEntriesList, boolean isPhysicalDelete) {
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyEntriesList);
        DbAdapter db = new DbAdapter(appContext);
        String expenseKey;
        String section;

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));
            section = "";
            if (keyEntriesList.contains("Km")) {
                section = "Km";
            } else if (keyEntriesList.contains("Time")) {
                section = "Time";
            }

            expenseKey = keyData.getString("IdClient");
            // An IdClient of "" or "0" counts as absent, the same rule insertEntries,
            // updateEntries and confirmResponses use.
            if (!"".equals(expenseKey) && !"0".equals(expenseKey)) {
                if (isPhysicalDelete) {
                    db.deleteExpense(encodeId(keyData.getString("IdClient")), true);
                } else {
                    // The client-id logical delete passes an empty section, while the server-id
                    // branch below passes the section from the list name.
                    db.markExpenseDeleted(encodeId(keyData.getString("IdClient")), "");
                }
            } else if (keyData.containsKey("IdServer")) {
                if (isPhysicalDelete) {
                    db.deleteExpense(keyData.getString("IdServer"), true);
                } else {
                    db.markExpenseDeleted(keyData.getString("IdServer"), section);
                }
            }

            processedCount++;
            sendStatus("FINISHED-SINGLE-OPERATION");
        }
    }

    /**
     * Creates or updates one local category row per master-data record, as an upsert keyed like
     * deleteItems. It also derives the icon file name, the validity range, the refund fields and
     * the customer text, and then applies the default and deleted flags. Both runBatch and the two
     * silent single-insert methods call it.
     */
    protected void insertItems(String keyItemsList, int idDefaultType) { // Update e insert
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyItemsList);

        DbAdapter db = new DbAdapter(appContext);

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            String key;
            String iconName;
            int typeRangeStartDate = 0;
            int typeRangeEndDate = 0;
            String kmRefund;
            double maxKm = 0;

            // Currencies get no type suffix and no icon; other kinds get the icon name with ".png"
            // appended, for example Icon "car" gives "car.png".
            if (keyItemsList.contains("Currency")) {
                key = keyData.getString("Code");
                iconName = "";
            } else {
                key = keyData.getString("Code") + "-" + idDefaultType;
                iconName = keyData.getString("Icon") + ".png";
            }

            // Removing dashes turns a value in YYYY-MM-DD form into the integer YYYYMMDD; a
            // missing StartDate becomes 20010101 and a missing EndDate 20990101, so the row has an
            // open range.
            if (keyData.containsKey("StartDate")) {
                typeRangeStartDate = Integer.parseInt(keyData.getNumberString("StartDate").replaceAll("-", ""));
            } else {
                typeRangeStartDate = 20010101;
            }

            if (keyData.containsKey("EndDate")) {
                typeRangeEndDate = Integer.parseInt(keyData.getNumberString("EndDate").replaceAll("-", ""));
            } else {
                typeRangeEndDate = 20990101;
            }
            kmRefund = keyData.getString("KmRefund");
            // Double.parseDouble throws on text that is not a number, and nothing here catches it,
            // so such a value ends the whole loop.
            maxKm = Double.parseDouble(keyData.getNumberString("YearlyDistance"));

            // When a non-empty Feed is given, it overwrites Symbol in the working copy before the
            // row is written.
            if (!keyData.getString("Feed").equals("")) {    // Feed, se presente, sostituisce Symbol
                keyData.put("Symbol", keyData.getString("Feed"));
            }
            String rCust = keyData.getString("Cust");
            // A non-empty TypeDesc replaces Cust as the customer text passed to the database.
            if (! keyData.getString("TypeDesc").isEmpty()) {rCust = keyData.getString("TypeDesc");}

            // hasCategory returning 1 selects an update of the existing row; any other result
            // inserts a new one, so repeating a batch does not create duplicates.
            if (db.hasCategory(key) == 1) {
                db.updateCategory(key, keyData.getString("Description"), kmRefund, maxKm, iconName, keyData.getString("Symbol"), typeRangeStartDate, typeRangeEndDate, idDefaultType, rCust, keyData.getString("Attrib"));
            } else {
                db.insertCategory(key, keyData.getString("Description"), kmRefund, maxKm, iconName, keyData.getString("Symbol"), typeRangeStartDate, typeRangeEndDate, idDefaultType, rCust, keyData.getString("Attrib"));
            }

            // The match ignores case, so "True" also counts; the default slot is the type code
            // plus one, for example 101 for projects or 1001 for vehicles.
            if (("true").equals(keyData.getString("IsDefault").toLowerCase())) {
                db.setCategoryDefault(key, idDefaultType + 1);
            }

            // A record flagged as deleted is still written first and then marked deleted, so the
            // row exists in its deleted state.
            if (("true").equals(keyData.getString("IsDeleted").toLowerCase())) {
                db.markCategoryDeleted(key);
            }

            processedCount++;
            this.sendStatus("FINISHED-SINGLE-OPERATION");
        }

    }

    /**
     * Writes time, km or expense entries from one insert list, updating a local row when one
     * already matches and inserting otherwise. The category and payment codes are built with the
     * same type suffixes as insertItems, so they point at the master-data keys. Matching tries the
     * server id first, then the encoded client id.
     */
    protected void insertEntries(String keyEntriesList) {
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyEntriesList);
        DbAdapter db = new DbAdapter(appContext);
        double categoryAmount = 0;
        String expenseKey;
        int entryDate = 0;
        String attach = "";
        String projectCode;
        String categoryCode;
        String paymentCode;
        String section;

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            // EntryDate loses its dashes; a two-digit-year value such as YY-MM-DD gives a
            // six-digit number below 20000000, and adding 20000000 turns it into 20YYMMDD.
            entryDate = Integer.parseInt(keyData.getNumberString("EntryDate").replaceAll("-", ""));
            if (entryDate < 20000000) {entryDate += 20000000;}  // anno a due cifre

            categoryAmount = Double.parseDouble(keyData.getNumberString("Value"));

            paymentCode = "";
            section = "";

            // Suffixes follow the type codes in runBatch: projects -100, vehicles -1000 for km
            // entries, time types -900 for time entries, categories -0 and payments -300 for
            // expenses. Only expense entries get a payment code and an empty section.
            projectCode = keyData.getString("ProjectCode") + "-100";
            if (keyEntriesList.contains("Km")) {
                categoryCode = keyData.getString("VehicleCode") + "-1000";
                section = "Km";
            } else if (keyEntriesList.contains("Time")) {
                categoryCode = keyData.getString("CategoryCode") + "-900";
                section = "Time";
            } else {
                categoryCode = keyData.getString("CategoryCode") + "-0";
                paymentCode = keyData.getString("PaymentCode") + "-300";
            }

            if (keyData.getString("IdServer").equals("354")) {
                Log.i("Warning", keyData.getString("IdServer"));
            }

            // Here the server-id lookup runs even when IdServer is empty; updateEntries checks for
            // emptiness first.
            if (db.expenseExists(keyData.getString("IdServer"), true, section) == 1) {
                // The existing row keeps its own local code, taken from the database, so its
                // client key is not replaced by the incoming IdClient.
                expenseKey = db.getExpenseCode(keyData.getString("IdServer"), section);

                db.updateExpense(projectCode, "", categoryCode, "",
                        entryDate,
                        keyData.getString("Notes"), attach,
                        0, "", "", "", "", "", "",
                        0, 0, 0,
                        categoryAmount, expenseKey,
                        keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                        paymentCode,
                        "", 1,
                        formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                        section, "", 0, 0,
                        Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                        Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                        keyData.getString("Route"), keyData.getString("Mission"),
                        keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                        keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
            } else {
                // No server match, so the encoded client id is tried next; that code is also
                // passed as the key in the update below.
                expenseKey = keyData.getString("IdClient");
                if (db.expenseExists(encodeId(keyData.getString("IdClient")), false, section) == 1) {
                    db.updateExpense(projectCode, "", categoryCode, "",
                            entryDate,
                            keyData.getString("Notes"), attach,
                            0, "", "", "", "", "", "",
                            0, 0, 0,
                            categoryAmount, encodeId(expenseKey),
                            keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                            paymentCode,
                            "", 1,
                            formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                            section, "", 0, 0,
                            Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                            Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                            keyData.getString("Route"), keyData.getString("Mission"),
                            keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                            keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
                } else {
                    expenseKey = keyData.getString("IdClient");
                    // A new row needs a key, so an IdClient of "" or "0" is replaced with a
                    // generated temporary id before encoding.
                    if (expenseKey.equals("") || expenseKey.equals("0")) {
                        expenseKey = generateTempId();
                    }
                    db.insertExpense(projectCode, "", categoryCode, "",
                            entryDate,
                            keyData.getString("Notes"), attach,
                            0, "", "", "", "", "", "",
                            0, 0, 0,
                            categoryAmount, encodeId(expenseKey),
                            keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                            paymentCode,
                            "", 1,
                            formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                            section, "", 0, 0,
                            Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                            Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                            keyData.getString("Route"), keyData.getString("Mission"),
                            keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                            keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
                }

            }

            // Counting happens once per record, whichever of the three branches ran.
            processedCount++;
            sendStatus("FINISHED-SINGLE-OPERATION");
        }
    }

    /**
     * Applies server confirmations for one entry list, copying IdServer and the normalized server
     * timestamp onto the local row found by encoded IdClient. A record with an IdClient of "" or
     * "0", or with no matching local row, changes nothing but is still counted and reported.
     */
    protected void confirmResponses(String keyEntriesList) {
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyEntriesList);
        DbAdapter db = new DbAdapter(appContext);
        String expenseKey;
        String section;

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            section = "";
            if (keyEntriesList.contains("Km")) {
                section = "Km";
            } else if (keyEntriesList.contains("Time")) {
                section = "Time";
            }

            expenseKey = keyData.getString("IdClient");
            if (!"".equals(expenseKey) && !"0".equals(expenseKey)) {
                if (db.expenseExists(encodeId(keyData.getString("IdClient")), false, section) == 1) {
                    db.updateExpenseServerId(encodeId(keyData.getString("IdClient")), keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), section);
                }
            }

            processedCount++;
            this.sendStatus("FINISHED-SINGLE-OPERATION");
        }
    }

    /**
     * Upserts category rows from an update list, using the same key, icon, date-range and customer
     * rules as insertItems. It differs in three ways: the refund text is always "" and the yearly
     * distance 0, Feed is not copied into Symbol, and IsDeleted is ignored.
     */
    protected void updateItems(String keyItemsList, int idDefaultType) { // Update e insert
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyItemsList);

        DbAdapter db = new DbAdapter(appContext);

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            String key;
            String iconName;
            int typeRangeStartDate = 0;
            int typeRangeEndDate = 0;

            if (keyItemsList.contains("Currency")) {
                key = keyData.getString("Code");
                iconName = "";
            } else {
                key = keyData.getString("Code") + "-" + idDefaultType;
                iconName = keyData.getString("Icon") + ".png";
            }

            if (keyData.containsKey("StartDate")) {
                typeRangeStartDate = Integer.parseInt(keyData.getNumberString("StartDate").replaceAll("-", ""));
            } else {
                typeRangeStartDate = 20010101;
            }

            if (keyData.containsKey("EndDate")) {
                typeRangeEndDate = Integer.parseInt(keyData.getNumberString("EndDate").replaceAll("-", ""));
            } else {
                typeRangeEndDate = 20990101;
            }

            String rCust = keyData.getString("Cust");
            if (! keyData.getString("TypeDesc").isEmpty()) {rCust = keyData.getString("TypeDesc");}

            if (db.hasCategory(key) == 1) {
                db.updateCategory(key, keyData.getString("Description"), "", 0, iconName, keyData.getString("Symbol"), typeRangeStartDate, typeRangeEndDate, idDefaultType, rCust, keyData.getString("Attrib"));
            } else {
                db.insertCategory(key, keyData.getString("Description"), "", 0, iconName, keyData.getString("Symbol"), typeRangeStartDate, typeRangeEndDate, idDefaultType, rCust, keyData.getString("Attrib"));
            }

            // This comparison is case-sensitive, so only the exact text "true" sets the default,
            // unlike insertItems.
            if (("true").equals(keyData.getString("IsDefault"))) {
                db.setCategoryDefault(key, idDefaultType + 1);
            }

            processedCount++;
            sendStatus("FINISHED-SINGLE-OPERATION");
        }
    }

    /**
     * Writes entries from one update list with the same field mapping as insertEntries, and it can
     * also insert when no local row matches. It first tries a non-empty IdServer, then the encoded
     * IdClient, and otherwise inserts under IdClient or a generated temporary id.
     */
    protected void updateEntries(String keyEntriesList) {
        ParamMap keyData = new ParamMap();
        RowList keyList = entries.getSubMap(keyEntriesList);
        DbAdapter db = new DbAdapter(appContext);
        double categoryAmount = 0;
        String expenseKey;
        int entryDate = 0;
        String attach = "";
        String projectCode;
        String categoryCode;
        String paymentCode;
        String section;

        for (int i = 0; i < keyList.count(); i++) {
            if (! proceed) return;
            keyData.clear();
            keyData.putAll((ParamMap) keyList.get(i));

            entryDate = Integer.parseInt(keyData.getNumberString("EntryDate").replaceAll("-", ""));
            if (entryDate < 20000000) {entryDate += 20000000;}  // anno a due cifre

            categoryAmount = Double.parseDouble(keyData.getNumberString("Value"));

            paymentCode = "";
            section = "";

            projectCode = keyData.getString("ProjectCode") + "-100";
            if (keyEntriesList.contains("Km")) {
                categoryCode = keyData.getString("VehicleCode") + "-1000";
                section = "Km";
            } else if (keyEntriesList.contains("Time")) {
                categoryCode = keyData.getString("CategoryCode") + "-900";
                section = "Time";
            } else {
                categoryCode = keyData.getString("CategoryCode") + "-0";
                paymentCode = keyData.getString("PaymentCode") + "-300";
            }

            if (keyData.getString("IdServer").equals("354")) {
                Log.i("Warning", keyData.getString("IdServer"));
            }

            // The emptiness test skips the server-id lookup for records that have never been sent
            // to the server.
            if ((! keyData.getString("IdServer").equals("")) && (db.expenseExists(keyData.getString("IdServer"), true, section) == 1)) {
                expenseKey = db.getExpenseCode(keyData.getString("IdServer"), section);

                db.updateExpense(projectCode, "", categoryCode, "",
                        entryDate,
                        keyData.getString("Notes"), attach,
                        0, "", "", "", "", "", "",
                        0, 0, 0,
                        categoryAmount, expenseKey,
                        keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                        paymentCode,
                        "", 1,
                        formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                        section, "", 0, 0,
                        Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                        Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                        keyData.getString("Route"), keyData.getString("Mission"),
                        keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                        keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
            } else if (db.expenseExists(encodeId(keyData.getString("IdClient")), false, section) == 1) {
                expenseKey = keyData.getString("IdClient");
                db.updateExpense(projectCode, "", categoryCode, "",
                        entryDate,
                        keyData.getString("Notes"), attach,
                        0, "", "", "", "", "", "",
                        0, 0, 0,
                        categoryAmount, encodeId(keyData.getString("IdClient")),
                        keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                        paymentCode,
                        "", 1,
                        formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                        section, "", 0, 0,
                        Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                        Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                        keyData.getString("Route"), keyData.getString("Mission"),
                        keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                        keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
            } else {
                // An update for a record with no local row falls back to an insert, so the entry
                // still arrives locally.
                expenseKey = keyData.getString("IdClient");
                if ("".equals(expenseKey) || "0".equals(expenseKey)) {
                    expenseKey = generateTempId();
                }
                db.insertExpense(projectCode, "", categoryCode, "",
                        entryDate,
                        keyData.getString("Notes"), attach,
                        0, "", "", "", "", "", "",
                        0, 0, 0,
                        categoryAmount, encodeId(expenseKey),
                        keyData.getString("CurrencyCode"), keyData.getString("CurrencySymbolRef"), 1,
                        paymentCode,
                        "", 1,
                        formatTime(keyData.getString("StartTime")), formatTime(keyData.getString("EndTime")), formatTime(keyData.getString("TotalTime")),
                        section, "", 0, 0,
                        Double.parseDouble(keyData.getNumberString("TotalDistance")), keyData.getString("UnitOfDistance"),
                        Double.parseDouble(keyData.getNumberString("YearlyDistance")),
                        keyData.getString("Route"), keyData.getString("Mission"),
                        keyData.getString("IdServer"), normalizeDate(keyData.getString("TimeStampServer")), normalizeDate(keyData.getString("TimeStampClient")), normalizeDate(keyData.getString("TimeStampPic")),
                        keyData.getString("Protocollo"), keyData.getString("Fattura"), keyData.getString("PIva"), keyData.getString("CDC"), keyData.getString("Extra"));
            }

            processedCount++;
            sendStatus("FINISHED-SINGLE-OPERATION");
        }

    }

    /**
     * Inserisce un singolo progetto senza inviare notifiche di stato.
     */
    public void startProjectInsert(Context appContext, ParamMap projectData) {
        this.appContext = appContext;
        // Silent mode means no Handler is needed and no messages are sent; proceed is reset so
        // that a batch stopped earlier does not skip this insert.
        silent = true;
        proceed = true;

        processedCount = 0;
        // Progress counters are set for a single-record run, although silent mode never reports
        // them.
        totalCount = 1;
        batchType = 100;

        entries.clear();
        // projectData must hold the project list under "itemsArray-InsertList-ProjectEntriesDict",
        // the only key read here.
        entries.putAll(projectData);

        // Type code 100 gives keys of the form Code-100, the same keys batch project inserts use.
        insertItems("itemsArray-InsertList-ProjectEntriesDict", 100);
    }

    /**
     * Avvia il batch progress-based sulle insert/update/delete locali.
     */
    public void startOperations(Context appContext, int batchType, ParamMap batchData, Handler delegateHandler) {
        // Starts a full batch. The fields are reset on the caller's thread, the start message is
        // sent from there, and then runBatch continues on its own thread.
        this.appContext = appContext;

        entries.clear();
        entries.putAll(batchData);

        this.batchType = batchType;
        handler = delegateHandler;
        silent = false;
        proceed = true;
        // A stop request left over from an earlier run is discarded, so it cannot stop the new
        // batch.
        stopRequested = false;

        // The total is computed before the start message so the receiver learns the full count
        // first.
        totalCount = countPendingItems();
        this.processedCount = 0;
        this.sendStatus("STARTED-OPERATIONS");

        // This returns as soon as the worker thread starts; completion is reported only through
        // the "FINISHED-OPERATIONS" message.
        runBatch();
    }

    public void setUserCode(String value) {
        userCode = value;
    }

    public void requestStop() {
        // Only records the request; it takes effect after the next progress message, and never in
        // silent runs.
        stopRequested = true;
    }

    /**
     * Inserisce un singolo veicolo senza inviare notifiche di stato.
     */
    public void startVehicleInsert(Context appContext, ParamMap categoryData) {
        this.appContext = appContext;
        silent = true;
        proceed = true;

        processedCount = 0;
        totalCount = 1;
        batchType = 1000;

        entries.clear();
        entries.putAll(categoryData);

        // Keys become Code-1000, matching the category codes that km entries reference in
        // insertEntries and updateEntries.
        insertItems("itemsArray-InsertList-VehiclesEntriesDict", 1000);
    }
}
