/*
 * A raw ArrayList used in two ways. As a table of ParamMap rows, it is filtered, grouped into
 * header-and-row lists for display, projected into renamed columns and searched. As a list of
 * strings, it is built by the split helpers and joined by joinWith. Grouping flags and original
 * indexes are written into the source rows themselves, so later calls on the same list see them.
 * The parse methods fill rows from text by swapping every separator for one marker and splitting
 * on it.
 */
package app.data.request;

import java.util.ArrayList;

/**
 * Most methods cast elements to ParamMap and throw ClassCastException on other types. The split
 * and join helpers hold plain Strings instead.
 */
public class RowList extends ArrayList {
    /**
     * Case-insensitive exact match. Rows without the field are skipped. Results share the same
     * ParamMap objects as this list.
     */
    public RowList filterByValue(final String fieldName, final String fieldValue){
        RowList results = new RowList();
        if(this.toArray().length > 0){
            ParamMap iData = new ParamMap();
            // Comparison goes through getString, so a key present with a null value compares as ""
            // and matches a fieldValue of "".
            for(int i = 0; i < this.toArray().length; i++){
                iData = (ParamMap) this.get(i);
                if(iData.containsKey(fieldName)){
                    // A null fieldValue throws at the first row that holds fieldName.
                    if(fieldValue.toLowerCase().equals(iData.getString(fieldName).toLowerCase())){
                        results.add(this.get(i));
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * These keys are written into rows by the grouping methods. They are public, static and not
     * final, so reassigning one changes what every later call writes and looks up.
     */
    public static String groupHeaderKey = "_GroupHeader";
    public static String groupExpandedKey = "_GroupIsExpanded";
    public static String groupCollapsibleKey = "_GroupIsCollapsable";
    public static String originalPositionKey = "_OriginalPosition";
    
    /**
     * Expects rows already ordered by fieldName. A header is inserted whenever the value changes,
     * compared case-insensitively. Because prevHeader starts as "", a first row with an empty
     * value gets no header.
     */
    public RowList groupRows(final String fieldName){
        RowList results = new RowList();
        if(this.toArray().length > 0){
            ParamMap iData = new ParamMap();
            ParamMap iHeader = new ParamMap();
            String prevHeader = "";
            for(int i = 0; i < this.toArray().length; i++){
                iData = (ParamMap) this.get(i);
                // With values A, a, B the result is header(A), A, a, header(B), B, because A and a
                // compare equal.
                if(!prevHeader.toLowerCase().equals(iData.getString(fieldName).toLowerCase())){
                    iHeader = (ParamMap) this.get(i);
                    // The flag is set before clone() and removed right after, so only the header
                    // copy carries it and the data row does not.
                    iHeader.put(groupHeaderKey.toString(), "true");
                    // clone() is HashMap's shallow copy, so the header shares its value objects
                    // with the data row.
                    results.add(iHeader.clone());
                    iHeader.remove(groupHeaderKey.toString());
                    prevHeader = iData.getString(fieldName).toLowerCase();
                }
                
                // The index is taken from this list, not from results, so inserted headers do not
                // shift it.
                String newValue = Integer.toString(i);
                // Writes the source index into the original row object, not a copy.
                iData.put(originalPositionKey.toString(), newValue);
                results.add(iData);
            }
        }
        return results;
    }
    
    /**
     * Rows lacking groupId are dropped. Collapsed groups keep their header but lose their rows.
     * Expansion is checked by exact, case-sensitive string against expandedGroups.
     */
    public RowList groupByValues(String groupId, final RowList expandedGroups){
        RowList results = new RowList();
        if(this.toArray().length > 0){
            ParamMap iData = new ParamMap();
            ParamMap iHeader = new ParamMap();
            String prevHeader = "";
            boolean itemIsVisible = false;
            for(int i = 0; i < this.toArray().length; i++){
                iData = (ParamMap) this.get(i);
                if(iData.containsKey(groupId)){
                    // A key present with a null value throws here on toString(). Visibility is
                    // decided per row from the row's own value, not from its group header.
                    itemIsVisible = expandedGroups.contains(iData.get(groupId).toString());
                    if(!prevHeader.toLowerCase().equals(iData.getString(groupId).toLowerCase())){
                        iHeader = (ParamMap) this.get(i);
                        iHeader.put(groupHeaderKey.toString(), "true");
                        // The header's expanded flag comes from the group's first row. With
                        // expandedGroups [A] and rows A then a, the header says expanded and A is
                        // shown, but a is hidden, because the contains check is case-sensitive
                        // while the grouping is not.
                        iHeader.put(groupExpandedKey.toString(), itemIsVisible ? "true" : "false");
                        iHeader.put(groupCollapsibleKey.toString(), "true");
                        results.add(iHeader.clone());
                        // Only the header flag is removed. The expanded and collapsible flags stay
                        // on the source row.
                        iHeader.remove(groupHeaderKey.toString());
                        prevHeader = iData.get(groupId).toString();
                    }
                    if(itemIsVisible){
                        ((ParamMap) this.get(i)).put(originalPositionKey.toString(), Integer.toString(i));
                        results.add(this.get(i));
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Builds new maps holding just the two renamed fields. Rows missing either column are skipped.
     */
    public RowList projectTwoFields(final String firstColumn, final String secondColumn, final String firstRename, final String secondRename){
        RowList results = new RowList();
        if(this.toArray().length > 0){
            ParamMap iData = new ParamMap();
            ParamMap data_3 = new ParamMap();
            for(int i = 0; i < this.toArray().length; i++){
                iData = (ParamMap) this.get(i);
                if(iData.containsKey(firstColumn) && iData.containsKey(secondColumn) ){
                    data_3 = new ParamMap();
                    // getString turns a null value into "", so a column that is present but null
                    // still yields a row.
                    data_3.put(firstRename, iData.getString(firstColumn));
                    data_3.put(secondRename, iData.getString(secondColumn));
                    results.add(data_3);
                }
            }
        }
        return results;
    }
    
    /**
     * Works like projectTwoFields, with optional extra columns copied under renames[x]. The two
     * fixed columns are required in a row; the extra ones are not.
     */
    public RowList projectFields(final String firstColumn, final String secondColumn, final String firstRename, final String secondRename, final String[] columns, final String[] renames){
        RowList results = new RowList();
        if(this.toArray().length > 0){
            ParamMap iData = new ParamMap();
            ParamMap data_3 = new ParamMap();
            for(int i = 0; i < this.toArray().length; i++){
                iData = (ParamMap) this.get(i);
                if(iData.containsKey(firstColumn) && iData.containsKey(secondColumn) ){
                    data_3 = new ParamMap();
                    data_3.put(firstRename, iData.getString(firstColumn));
                    data_3.put(secondRename, iData.getString(secondColumn));
                    // Extra columns are copied only when both arrays have the same non-zero
                    // length. A column absent from a row is skipped for that row.
                    if(columns.length > 0){
                        if(columns.length == renames.length){
                            for(int x = 0; x < columns.length; x++){
                                if(iData.containsKey(columns[x])){
                                    // An extra rename equal to firstRename or secondRename
                                    // overwrites that field in the new row.
                                    data_3.put(renames[x], iData.getString(columns[x]));
                                }
                            }
                        }
                    }
                    results.add(data_3);
                }
            }
        }
        return results;
    }
    
    /**
     * A null element throws when toString() is called.
     */
    public String joinWith(final String separator){
        String text = "";
        int count = this.toArray().length;
        if(count > 0){
            for(int i = 0; i < this.toArray().length; i++){
                if(i != 0){
                    text = text+separator;
                }
                // [a, b, c] with ", " gives "a, b, c", and an empty list gives "". ParamMap rows
                // are joined using their toString() text.
                text = text+this.get(i).toString();
            }
        }
        return text;
    }
    
    /**
     * Each element must be text that SerialCodec can read back. A failure throws
     * IllegalArgumentException, and the elements already added stay in the list.
     */
    public void addRecords(final Object[] data){
        for(int i = 0; i < data.length; i++){
            ParamMap records = new ParamMap();
            // Each element's toString() is parsed into a fresh ParamMap.
            records.parse(data[i].toString());
            this.add(records);
        }
    }
    
    /**
     * Adds the same row objects, not copies, so changes through either list show in both.
     */
    public void addRecordList(final RowList records){
        for(int i = 0; i < records.toArray().length; i++){
            this.add(records.get(i));
        }
    }
    
    public void addObjects(final Object[] data){
        for(int i = 0; i < data.length; i++){
            this.add(data[i]);
        }
    }
    
    /**
     * The list holds the strings themselves, so the methods that cast elements to ParamMap will
     * throw on it.
     */
    public static RowList fromArray(final String[] array){
        RowList elementi = new RowList();
        for(int i =0; i < array.length; i++){
            elementi.add(array[i]);
        }
        return elementi;
    }
    
    /**
     * The separator is swapped for a fixed marker and split on that marker, so the separator needs
     * no regex escaping. Text that already contains the marker also splits there. String.split
     * drops trailing empty entries ("a,b," -> [a, b]) but keeps leading ones (",a" -> ["", a]).
     * Empty text gives one "" entry.
     */
    public static RowList splitToList(String text, final String separator){
        RowList lista = new RowList();
        String newseparator = "|§§§|";
        String testo = text.replace(separator, newseparator);
        String[] array = testo.split("\\|§§§\\|");
        for(int i = 0; i < array.length; i++){
            lista.add(array[i]);
        }
        return lista;
    }
    
    public static RowList splitOnText(String text, final String text2){
        RowList lista = new RowList();
        String newseparator = "|§§§|";
        // An empty text2 makes replace put the marker around every character, so "ab" gives ["",
        // a, b]. splitToList behaves the same way.
        String testo = text.replace(text2, newseparator);
        String[] array = testo.split("\\|§§§\\|");
        for(int i = 0; i < array.length; i++){
            lista.add(array[i]);
        }
        return lista;
    }
    
    // left name-value, right value-value
    public void parsePairs(final String csv, final String left, final String right, final String lSeparator, final String rSeparator){
        String comodo = "|§§§|";
        // Both separators become the same marker, so the text is read as one flat sequence of left
        // and right values: "k1=v1;k2=v2" with "=" and ";" gives {left=k1, right=v1} and {left=k2,
        // right=v2}. Only the order of the pieces decides the pairing, not which separator stood
        // where.
        String testo = csv.replace(lSeparator, comodo);
        testo = testo.replace(rSeparator, comodo);
        // A limit of -1 keeps trailing empty strings, so "a=" still gives a pair with an empty
        // right value. A leftover odd element is dropped by the loop bound.
        String[] elementi = testo.split("\\|§§§\\|", -1);
        for(int i=0; i + 1 < elementi.length; i += 2){
            ParamMap catdata = new ParamMap();
            catdata.put(left, elementi[i]);
            catdata.put(right, elementi[i+1]);
            this.add(catdata);
        }
    }
    
    /**
     * Same scheme in groups of three. An incomplete last group is skipped.
     */
    public void parseTriples(final String csv, final String left, final String right, final String right_2, final String lSeparator, final String rSeparator, final String rSeparator_2) {
        String comodo = "|§§§|";
        // As in parsePairs, the three separators are interchangeable: "a:b:c;d" gives one row for
        // a, b and c, and d is skipped.
        String testo = csv.replace(lSeparator, comodo);
        testo = testo.replace(rSeparator, comodo);
        testo = testo.replace(rSeparator_2, comodo);
        String[] elementi = testo.split("\\|§§§\\|", -1);
        for(int i=0; i + 2 < elementi.length; i += 3){
            ParamMap catdata = new ParamMap();
            catdata.put(left, elementi[i]);
            catdata.put(right, elementi[i + 1]);
            catdata.put(right_2, elementi[i + 2]);
            this.add(catdata);
        }
    }
    
    // left name-value, others rename-value
    public void parseRecords(final String csv, final String left, final String right, final String lSeparator, final String rSeparator){
        String comodo = "|§§§|";
        // lSeparator splits the text into records, then rSeparator splits each record into fields.
        String testo = csv.replace(lSeparator, comodo);
        String[] rigo = testo.split("\\|§§§\\|");
        for(String rigo_i : rigo){
            String testo2 = rigo_i.replace(rSeparator, comodo);
            String[] elementi = testo2.split("\\|§§§\\|");
            // A record with only one field is dropped; because split removes trailing empty parts,
            // "x," also counts as one field.
            if(elementi.length > 1){
                ParamMap catdata = new ParamMap();
                int counter = 0;
                for(String elemento : elementi){
                    // Field 0 goes under left, field 1 under right, and each later field under
                    // right plus a number starting at 1: "x,1,2" with left "n" and right "v" gives
                    // {n=x, v=1, v1=2}.
                    if(counter == 0){ catdata.put(left, elemento); }else if(counter == 1){ catdata.put(right, elemento);  }else{ catdata.put(right+Integer.toString(counter - 1), elemento);  }
                    counter++;
                }
                this.add(catdata);
            }
        }
    }
    
    /**
     * Turns each ParamMap row into its serialized text, so passing the result's toArray() to
     * addRecords rebuilds equal rows.
     */
    public ArrayList toMapList(){
        ArrayList results = new ArrayList();
        if(this.toArray().length > 0){
            for(int i = 0; i < this.toArray().length; i++){
                ParamMap iData = new ParamMap();
                iData = (ParamMap) this.get(i);
                results.add(iData.toMap());
            }
        }
        return results;
    }

    // return String directly from RowList, or the default value
    public String getStringOrDefault(int index, String valore) {
        // The element is cast to String, so a ParamMap element throws ClassCastException. A null
        // element or an index past the end returns valore, and a negative index throws.
        String resultValue = valore;
        if (index < this.toArray().length) { if (this.get(index) != null) { resultValue = (String) this.get(index); } }
        return resultValue;
    }

    // restituisce valore di un campo ParamMap
    public String getValue(int index, String nome) {
        String resultValue = "";
        if (index < this.toArray().length) {
            ParamMap iMap = (ParamMap) this.get(index);
            resultValue = iMap.getString(nome);
        }
        return resultValue;
    }

    //  cerca in base a un campo e ne restituisce un altro
    public String findValue(String cerca_campo, String cerca_valore, String desidero_campo) {
        String resultValue = "";
        int count = this.toArray().length;
        if (count > 0) {
            ParamMap iMap = new ParamMap();
            int i = 0;
            do {
                iMap = (ParamMap) this.get(i);
                String ricerca_dato = iMap.getString(cerca_campo).toLowerCase();
                String ricerca_valore = cerca_valore.toLowerCase();
                if (ricerca_dato.equals(ricerca_valore)) {
                    resultValue = iMap.getString(desidero_campo);
                    break;
                }
                i++;
            } while (i < count);
        }
        return resultValue;
    }

    public int count() {
        return this.toArray().length;
    }

    /**
     * An index at or past the end is ignored, but a negative index still throws.
     */
    public void setValueAt(int index, String name, Object value) {
        if (index >= this.toArray().length) {
            return;  // altrimenti genera ECCEZIONE, È PREFERIBILE USCIRE
        }
        ParamMap iMap = (ParamMap) this.get(index);
        // Adds the key if it is absent and replaces any old value; the stored row object itself is
        // changed.
        iMap.put(name, value);
        this.set(index, iMap);
    }

    /**
     * A key that is present with a null value still counts as present and is replaced.
     */
    public void updateValueIfPresent(int index, String name, Object value) {
        if (index < this.toArray().length) {
            ParamMap iMap = (ParamMap) this.get(index);
            // Unlike setValueAt, this never adds a new key.
            if (iMap.containsKey(name)) {
                iMap.put(name, value);
                this.set(index, iMap);
            }
        }
    }

    /**
     * Like findValue, but skips rows lacking either field.
     */
    public String lookupValue(String campo, String valore, String desidero_campo) {
        String risposta = "";
        if (this.toArray().length > 0) {
            ParamMap data = new ParamMap();
            for(int i = 0; i < this.toArray().length; i++){
                data = (ParamMap) this.get(i);
                if(data.containsKey(campo) && data.containsKey(desidero_campo) ){
                    // A null valore throws once a row holds both fields; the first matching row
                    // wins.
                    if ( valore.toLowerCase().equals(data.getString(campo).toLowerCase()) ) {
                        risposta = data.getString(desidero_campo);
                        break;
                    }
                }
            }
        }
        return risposta;
    }
}
