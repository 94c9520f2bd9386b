/*
 * One-method contract; keys match only by identity, since RecordKey has no content.
 */
package app.sync;

import app.record.RecordKey;

/**
 * Sends the record with the given key; SyncTask passes 1 as the attempt.
 */
public interface RecordSender {
    void send(RecordKey key, int attempt);
}
