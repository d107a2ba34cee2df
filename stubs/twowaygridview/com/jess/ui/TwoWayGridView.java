// Stand-in for com.jess.ui.TwoWayGridView, which no registry here serves: a grid that scrolls
// vertically, with the framework's GridView doing the work.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TwoWayGridView extends GridView {
    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
