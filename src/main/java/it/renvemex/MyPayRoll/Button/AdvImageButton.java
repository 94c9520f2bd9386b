/*
 * An ImageButton for table rows that keeps the same TaggedView tags as AdvButton and can style
 * itself from a bound row. applyTagStyle reads the numbered Tag, Icon, ColorIcon and IconTint keys
 * of one slot and sets visibility, image, background and tint from them. setImages builds a
 * pressed/normal image pair from two resource ids. The tag accessors only store and return their
 * private fields.
 */
package it.renvemex.MyPayRoll.Button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import app.data.request.AppUtils;
import app.data.request.ParamMap;
import app.ui.TaggedView;
import it.renvemex.MyPayRoll.ViewUniversalTableActivity;

/**
 * An ImageButton that carries the tags of the row it was bound to (app.ui.TaggedView).
 */
public class AdvImageButton extends ImageButton implements TaggedView {
    /**
     * Backing state for the TaggedView accessors, starting at 0 or the empty string until set.
     */
    private int refIntTag;
    private int refTagIndex;
    private String refStringTag = "";
    private String refStringTag2 = "";
    private String refTitle = "";

    public AdvImageButton(Context context) {
        super(context);
    }

    public AdvImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Styles tag slot tagIndex (1..9) from the row: shown only when Tag<n> is set, image from
     * Icon<n> (named as the table screen context names its drawables), background from
     * ColorIcon<n>, tint from IconTint<n>.
     */
    public void applyTagStyle(Context context, ParamMap row, int tagIndex) {
        // With no Tag<n> the button is only hidden; its image, background and tint from any
        // earlier call stay as they were.
        if (!row.hasValue("Tag" + tagIndex)) {
            setVisibility(View.GONE);
            return;
        }
        // Made visible again explicitly, since an earlier call for a row without this tag may have
        // left it GONE.
        setVisibility(View.VISIBLE);
        if (row.hasValue("Icon" + tagIndex)) {
            // The cast requires the context to be a ViewUniversalTableActivity; any other context
            // throws ClassCastException.
            int id = ((ViewUniversalTableActivity) context).getDrawableId(row.getString("Icon" + tagIndex));
            // A non-positive id means the named drawable was not found, so the image is cleared
            // rather than left showing an earlier icon.
            if (id > 0) {
                setImageResource(id);
            } else {
                setImageDrawable(null);
            }
        }
        // Background and tint change only when their keys are present; otherwise the values from
        // an earlier call remain.
        if (row.hasValue("ColorIcon" + tagIndex)) {
            setBackgroundColor(AppUtils.colorFromName(row.getString("ColorIcon" + tagIndex)));
        }
        if (row.hasValue("IconTint" + tagIndex)) {
            setColorFilter(AppUtils.colorFromName(row.getString("IconTint" + tagIndex)));
        }
    }

    /**
     * Shows resId normally and resId2 while pressed. Ids that are not positive are skipped.
     */
    public void setImages(Context context, int resId, int resId2) {
        if (resId <= 0) {
            return;
        }
        Drawable normal = context.getResources().getDrawable(resId, context.getTheme());
        // A missing or identical pressed image needs no state list, so the normal drawable is set
        // directly.
        if (resId2 <= 0 || resId2 == resId) {
            setImageDrawable(normal);
            return;
        }
        // The pressed entry is added first because StateListDrawable uses the first matching
        // entry, and the empty state set matches every state, so it must come last.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(resId2, context.getTheme()));
        states.addState(new int[]{}, normal);
        setImageDrawable(states);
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
