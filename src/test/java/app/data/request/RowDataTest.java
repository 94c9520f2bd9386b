/*
 * Exercises ParamMap, RowList and a minimal SelectableListAdapter. Rows must come back whole
 * through toMap and addRecords, nested lists and separator characters included. Blank values and
 * pair strings must parse as expected, and number formatting must give the same text under US and
 * Italian defaults. Grouping adds header rows, and getDataPosition maps adapter positions back to
 * source row indices.
 */
package app.data.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowDataTest {

    private static ParamMap row(String group, String name) {
        ParamMap row = new ParamMap();
        row.put("Group", group);
        row.put("Name", name);
        return row;
    }

    /**
     * Shared fixture of three rows in two groups, A holding two and B one, so headers and
     * positions can be counted.
     */
    private static RowList rows() {
        RowList list = new RowList();
        list.add(row("A", "a1"));
        list.add(row("A", "a2"));
        list.add(row("B", "b1"));
        return list;
    }

    @Test
    public void paramMapTravelsAsStringAndComesBackWhole() {
        // The name holds "|" and "=" so the round trip has to keep these characters inside a
        // value.
        ParamMap row = row("A", "x|y=z");
        RowList nested = new RowList();
        nested.add(row("N", "inner"));
        row.put("itemsArrayDict", nested);

        RowList back = new RowList();
        back.addRecords(new Object[] {row.toMap()});

        ParamMap copy = (ParamMap) back.get(0);
        assertEquals("x|y=z", copy.getString("Name"));
        assertEquals("inner", ((ParamMap) copy.getSubMap("itemsArrayDict").get(0)).getString("Name"));
    }

    @Test
    public void textWithBlankValuesAndThousandsIsReadWhole() {
        ParamMap row = new ParamMap();
        // new String gives a blank that is a distinct instance from the literal, so the checks
        // cannot pass on identity with "".
        row.put("Amount", new String("")); // a blank made at run time, as typed text is
        assertEquals("0", row.getNumberString("Amount"));
        assertEquals(false, row.hasValue("Amount"));

        RowList pairs = new RowList();
        // "1=Uno|2=" splits on "|" into two pairs. The second has an empty description, so there
        // are two rows and row 1 gives "".
        pairs.parsePairs("1=Uno|2=", "Key", "Description", "|", "=");
        assertEquals(2, pairs.count());
        assertEquals("", pairs.getValue(1, "Description"));

        Locale locale = Locale.getDefault();
        try {
            // Both locales must give dot thousands and comma decimals, so the result does not
            // follow the default locale.
            for (Locale l : new Locale[] {Locale.US, Locale.ITALY}) {
                Locale.setDefault(l);
                assertEquals("1.234", AppUtils.formatWithDecimals(1234, 0));
                assertEquals("1234", AppUtils.formatLocal(1234, 0));
                assertEquals("1.234,50", AppUtils.formatWithDecimals(1234.5, 2));
            }
        } finally {
            // Restoring the default keeps later tests from running under a changed locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void groupRowsPutsHeaderBeforeEachGroupAndAdapterMapsBack() {
        Adapter adapter = new Adapter();
        adapter.addItemsFiltered(rows(), "Group");

        // header A, a1, a2, header B, b1
        assertEquals(5, adapter.getCount());
        assertEquals("true", adapter.getItem(0).getString(RowList.groupHeaderKey));
        assertEquals("", adapter.getItem(1).getString(RowList.groupHeaderKey));
        // Headers and out-of-range positions give -1. Position 2 (a2) is data row 1, and position
        // 4 (b1) is data row 2, after the two headers.
        assertEquals(-1, adapter.getDataPosition(0));
        assertEquals(1, adapter.getDataPosition(2));
        assertEquals(2, adapter.getDataPosition(4));
        assertEquals(-1, adapter.getDataPosition(9));
    }

    @Test
    public void groupByValuesShowsRowsOfExpandedGroupsOnly() {
        RowList expanded = new RowList();
        // The expanded list holds group values; only B is listed, so group A shows its header
        // alone.
        expanded.add("B");
        Adapter adapter = new Adapter();
        adapter.addItemsFilteredWithGroup(rows(), "Group", expanded);

        // header A (collapsed), header B, b1
        assertEquals(3, adapter.getCount());
        assertEquals("false", adapter.getItem(0).getString(RowList.groupExpandedKey));
        assertEquals("true", adapter.getItem(1).getString(RowList.groupExpandedKey));
        assertEquals("b1", adapter.getItem(2).getString("Name"));
        // A header has no data row, so only a negative value is required.
        assertTrue(adapter.getDataPosition(1) < 0);
        assertEquals(2, adapter.getDataPosition(2));
    }

    /**
     * getView is stubbed because these tests use only counts, items and position mapping.
     */
    static class Adapter extends SelectableListAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }
}
