/*
 * A raw HashMap with helpers that fill it from delimited text, varargs pairs, arrays and Bundles.
 * Its readers return defaults instead of null: getString, getNumberString, hasValue and isTrue all
 * treat a missing key and a null value alike, and most also treat "" and " " as blank. toMap and
 * parse(String) carry the whole map through SerialCodec, while getSubMap and joinValues work
 * together with RowList.
 */
package app.data.request;

import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A ParamMap extends a HashMap to hold key value pairs
 * of data. There are a number of utility methods too to
 * make working with Key Value pairs easier
 */
public class ParamMap extends HashMap {

    public ParamMap() {

    }

    /**
     * Each value is stored as its toString() text, so nested maps or lists become strings; keys
     * keep their original type.
     */
    public static ParamMap fromMap(HashMap param) {
        ParamMap result = new ParamMap();

        for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) param.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }

        return result;
    }

    public static ParamMap parse(String value, String recordDelim, String fieldDelim) {
        ParamMap newMap = new ParamMap();
        newMap.putDelimited(value, recordDelim, fieldDelim);

        return newMap;
    }

    /**
     * A missing, null, "" or " " value gives "0"; any other text, even non-numeric, is returned as
     * it is.
     */
    public String getNumberString(Object key) {
        if (!this.containsKey(key)) {
            return "0";
        }
        if (this.get(key) == null) {
            return "0";
        }
        if ("".equals(this.get(key))) {
            return "0";
        }
        if (" ".equals(this.get(key))) {
            return "0";
        }
        return this.get(key).toString();
    }

    /**
     * Unlike getNumberString, "" and " " come back unchanged.
     */
    public String getString(Object key) {
        if (!this.containsKey(key)) {
            return "";
        }
        if (this.get(key) == null) {
            return "";
        }

        return this.get(key).toString();
    }

    /**
     * Only the exact strings "" and " " count as blank; a value of two spaces counts as present.
     */
    public boolean hasValue(Object key) {
        if (!this.containsKey(key)) {
            return false;
        }
        if (this.get(key) == null) {
            return false;
        }
        if ("".equals(this.get(key))) {
            return false;
        }
        if (" ".equals(this.get(key))) {
            return false;
        }

        return true;
    }

    /**
     * Only "true" in any case, or the text "1", gives true; "yes" or "2" give false.
     */
    public boolean isTrue(Object key) {
        if (!this.containsKey(key)) {
            return false;
        }
        if (this.get(key) == null) {
            return false;
        }
        if ("".equals(this.get(key))) {
            return false;
        }
        if (" ".equals(this.get(key))) {
            return false;
        }
        if (this.get(key).toString().toLowerCase().equals("true")) {
            return true;
        }
        if (this.get(key).toString().toLowerCase().equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * Input of odd length adds nothing at all. Keys are stored as their toString() text, so a null
     * key element throws, and a later duplicate key overwrites the earlier one.
     */
    private void putPairs(Boolean keyFirst, Object... values) {
        String key1;
        Object val1;

        if (values.length % 2 != 0) {
            return;
        }
        int i = 0;
        while (i < values.length) {
            if (keyFirst) {
                key1 = values[i].toString();
                val1 = values[i + 1];
            } else {
                // In reversed order each value comes first, so ("a", "k") stores k -> a.
                key1 = values[i + 1].toString();
                val1 = values[i];
            }
            this.put(key1, val1);
            i += 2;
        }
    }

    public void putKeyValues(Object... values) {
        this.putPairs(true, values);
    }

    public void putPairsReversed(Object... values) {
        this.putPairs(false, values);
    }

    /**
     * Both separators are quoted, so regex characters in them match literally. A piece that does
     * not split into exactly two parts is dropped: with "&" and "=", the text "a=1&b&c=2=3&d="
     * keeps only a, because "d=" loses its empty trailing part in split.
     */
    public void putDelimited(String params, String recordSeparator, String keySeparator) {
        String keyVal;
        for (String value1 : params.split(Pattern.quote(recordSeparator))) {
            keyVal = value1;
            String[] keyVals = keyVal.split(Pattern.quote(keySeparator));
            if (keyVals.length == 2) {
                String key1 = keyVals[0];
                this.put(key1, keyVals[1]);
            }
        }
    }

    // Replaces every separator with a marker, then reads alternating keys and values
    public void putSplitOn(String value, String splitOn) {
        String len = "|§§§|";
        String splitStr = value.replace(splitOn.subSequence(0, splitOn.length()), len.subSequence(0, len.length()));
        // A trailing separator would make split drop the last empty value and leave an odd count,
        // so a space stands in for it: "a,1,b," gives a -> 1 and b -> " ".
        if (splitStr.endsWith(len)) {
            splitStr = splitStr + " ";
        }
        String[] x = splitStr.split("\\|§§§\\|");
        // An odd number of parts drops the whole input, not just the last key.
        if (x.length % 2 != 0) {
            return;
        }
        int i = 0;

        while (i < x.length) {
            this.put(x[i].toString(), x[i + 1]);
            i += 2;
        }

    }

    /**
     * Mismatched lengths add nothing; otherwise keys[i] maps to vals[i], and a repeated key keeps
     * its last value.
     */
    public void putArrays(Object[] vals, String[] keys) {
        if (vals.length != keys.length) {
            return;
        }
        int i = 0;
        while (i < vals.length) {
            String key1 = keys[i];
            this.put(key1, vals[i]);
            i++;
        }
    }

    /**
     * The pipe is regex-escaped. A key with no value after it gets " ", so "a|1|b" gives a -> 1
     * and b -> " ". Empty input splits into [""] and stores "" -> " ".
     */
    public void putPipeSeparated(String value) {
        String[] params = value.split("\\|");
        // Reached only when the text holds nothing but pipes, such as "||", because split drops
        // all of those empty parts.
        if (params.length == 0) {
            return;
        }

        for (int i = 0; i < params.length; i += 2) {
            String key1 = params[i].toString();
            String val1 = " ";
            if (i + 1 < params.length) {
                val1 = params[i + 1];
            }
            this.put(key1, val1);
        }
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();
        for (Object key : this.keySet()) {
            String keyStr = key.toString();
            // Values go through getString, so null becomes "" and any non-string value becomes its
            // toString() text.
            result.putString(keyStr, this.getString(keyStr));

        }

        return result;

    }

    /**
     * Keys, values and entries all share one separator: {a=1, b=2} with "|" gives "a|1|b|2", which
     * is the form putPipeSeparated reads back. Entry order follows HashMap iteration, and an empty
     * map gives "".
     */
    public String toDelimitedString(String keySeparator) {
        String result = "";
        boolean isFirst = true;
        for (Object key : this.keySet()) {
            if (!isFirst) {
                result += keySeparator;
            }
            isFirst = false;
            result += key.toString() + keySeparator + this.getString(key);
        }

        return result;

    }

    public String toPipeString() {
        return toDelimitedString("|");
    }

    /**
     * Returns a new list holding the same row objects. A missing key, a null value or a value that
     * is not a RowList gives an empty list, because the cast failure is caught.
     */
    public RowList getSubMap(Object key) {
        RowList result = new RowList();
        if (!this.containsKey(key)) {
            return result;
        }
        if (this.get(key) == null) {
            return result;
        }
        try {
            RowList subMap = (RowList) this.get(key);
            result.addRecordList(subMap);
        } catch (Exception e) {

        }
        return result;

    }

    /**
     * values holds keys, not values. Each key's non-empty getString text is joined, so {a=x, b=""}
     * with keys [a, b] and a null separator gives "x".
     */
    public String joinValues(RowList values, String separator) {
        RowList newList = new RowList();

        if (values == null) {
            return "";
        }

        for (Object value : values) {
            if (!this.getString(value).isEmpty()) {
                newList.add(this.getString(value));
            }
        }

        if (separator == null) {
            separator = " ";
        }

        return newList.joinWith(separator);

    }

    // Writes this map to a String that parse(String) reads back whole
    public String toMap() {
        try {
            return SerialCodec.serialize(this);
        } catch (IOException e) {
            // A serialization failure is rethrown unchecked, so callers of toMap need no
            // IOException handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Merges the decoded entries into this map, overwriting equal keys but keeping the others. A
     * null result adds nothing, and a decode failure becomes an IllegalArgumentException.
     */
    public void parse(String value) {
        try {
            Object map = SerialCodec.deserialize(value);
            if (map != null) {
                this.putAll((Map) map);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Bundle values go in as stored, not converted to strings as fromMap does.
     */
    public void putBundle(Bundle values) {
        for (String key : values.keySet()) {
            this.put(key, values.get(key));

        }

    }

    /**
     * Copies entries as they are and overwrites existing keys; unlike fromMap, values are not
     * turned into strings.
     */
    public void putRowEntries(ParamMap rowData) {

        for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) rowData.entrySet()) {
            this.put(entry.getKey(), entry.getValue());

        }

    }

}
