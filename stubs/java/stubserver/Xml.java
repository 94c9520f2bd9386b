// Stand-in for the company server, used in development and tests only: builds the compact XML the app parses.
package stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Appends elements with no whitespace between them, as XmlResponseParser expects. */
final class Xml {
    private final StringBuilder b = new StringBuilder();

    Xml open(String tag) {
        b.append('<').append(tag).append('>');
        return this;
    }

    Xml close(String tag) {
        b.append("</").append(tag).append('>');
        return this;
    }

    /** An element with text; left out when the value is empty (the app only reads elements that hold text). */
    Xml field(String tag, String value) {
        if (value != null && !value.isEmpty()) {
            open(tag);
            b.append(esc(value));
            close(tag);
        }
        return this;
    }

    /** Rows as <wrapper><itemTag><field>value</field>...</itemTag>...</wrapper>, fields in file order. */
    Xml items(String wrapper, String itemTag, List<Map<String, String>> rows) {
        open(wrapper);
        for (Map<String, String> row : rows) {
            open(itemTag);
            for (Map.Entry<String, String> e : row.entrySet()) {
                open(e.getKey());
                b.append(esc(e.getValue()));
                close(e.getKey());
            }
            close(itemTag);
        }
        return close(wrapper);
    }

    /** A row's submenu: the menu rows whose Key is listed in keys (joined by ','), as Menu/Item; nothing when none is. */
    Xml submenu(List<Map<String, String>> menu, String keys) {
        List<String> listed = Arrays.asList(keys.split("\\s*,\\s*"));
        List<Map<String, String>> sub = menu.stream().filter(m -> listed.contains(m.getOrDefault("Key", "")))
                .collect(Collectors.toList());
        return sub.isEmpty() ? this : items("Menu", "Item", sub);
    }

    /** Root/UniversalTableType: the head's fields (empty ones left out), then the rows as Items/Item. */
    static String table(Map<String, String> head, List<Map<String, String>> rows) {
        Xml x = new Xml().open("Root").open("UniversalTableType");
        head.forEach(x::field);
        return x.items("Items", "Item", rows).close("UniversalTableType").close("Root").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    @Override
    public String toString() {
        return b.toString();
    }
}
