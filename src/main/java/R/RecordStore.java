/*
 * Closeable keyed record store with bulk insert, load and delete, single insert and value update,
 * key lookup, existence check, count, and query cursors.
 */
package R;

import app.record.Query;
import app.record.RecordKey;

import java.io.Closeable;

public interface RecordStore extends Closeable {
    void insertAll(Iterable records);

    long insert(RecordKey key);

    void updateValue(RecordKey key, long value);

    Iterable loadAll();

    Iterable findByKey(RecordKey key);

    RecordCursor open(RecordKey key, Query query);

    void deleteAll(Iterable records);

    boolean exists(RecordKey key);

    int count();
}
