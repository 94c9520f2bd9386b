/*
 * Contract for views carrying integer, string and title reference tags and a tag index, plus a
 * click listener.
 */
package app.ui;

import android.view.View;

public interface TaggedView {
    void setRefIntTag(int tag);

    int getRefIntTag();

    void setRefStringTag(String tag);

    void setRefTitle(String title);

    int getRefTagIndex();

    void setOnClickListener(View.OnClickListener listener);

    String getRefTitle();

    void setRefStringTag2(String tag);

    String getRefStringTag();

    void setRefTagIndex(int index);
}
