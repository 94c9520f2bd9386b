/*
 * A Button that remembers which table row it belongs to. Its public fields are plain slots that
 * screens fill when they bind a row and read back in their click handlers; nothing in the class
 * checks them or links them to each other. The TaggedView tags live in private fields reached only
 * through the overriding accessors, which store and return values unchanged.
 */
package it.renvemex.MyPayRoll.Button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.data.request.ParamMap;
import app.ui.TaggedView;

/**
 * A Button that carries the tags of the row it was bound to (app.ui.TaggedView), plus the plain
 * fields the table screens store on it when they bind a row button.
 */
public class AdvButton extends Button implements TaggedView {
    /** Row position (TravelApprov, MensaServizioSelect, MensaMenuSelectFlat). */
    public int index;
    /** Action or slot code (TravelApprov, MensaMenuSelectFlat). */
    public String method = "";
    /** Payload of the action (TravelApprov, MensaServizioSelect, MensaMenuSelectFlat). */
    public String data = "";
    /** The bound row (MensaMenuSelectFlat, MensaMenuSelect, InstantTimesheet). */
    public ParamMap row;
    /** Tag slot of the button, -1 for none (MensaMenuSelect, InstantTimesheet). */
    public int tagIndex;
    public String paramsKeys = "";
    public String actionKey = "";
    /** BookingDay: packed tag value and row index. */
    public String tagValue = "";
    public int rowIndex;

    /**
     * Backing state for the TaggedView accessors, starting at 0 or the empty string until a screen
     * sets it.
     */
    private int refIntTag;
    private int refTagIndex;
    private String refStringTag = "";
    private String refStringTag2 = "";
    private String refTitle = "";

    /**
     * Two constructors, as Button has: one for creating the button in code and one for inflating
     * it from layout XML with its attributes.
     */
    public AdvButton(Context context) {
        super(context);
    }

    public AdvButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRefIntTag(int tag) {
        refIntTag = tag;
    }

    @Override
    public int getRefIntTag() {
        return refIntTag;
    }

    @Override
    public void setRefStringTag(String tag) {
        refStringTag = tag;
    }

    @Override
    public String getRefStringTag() {
        return refStringTag;
    }

    @Override
    public void setRefStringTag2(String tag) {
        refStringTag2 = tag;
    }

    @Override
    public void setRefTitle(String title) {
        refTitle = title;
    }

    @Override
    public String getRefTitle() {
        return refTitle;
    }

    @Override
    public int getRefTagIndex() {
        return refTagIndex;
    }

    @Override
    public void setRefTagIndex(int index) {
        refTagIndex = index;
    }
}
