package com.callator.mobile.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.callator.mobile.sdk.listener.ExpandableLayoutListenerAdapter;

/**
 * A LinearLayout that the user opens and closes; closed, it is gone. It starts in the state
 * its visibility gives in the layout XML.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private boolean expanded;
    private ExpandableLayoutListenerAdapter listener;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        expanded = getVisibility() == VISIBLE;
    }

    /**
     * Lays the content out again.
     *
     * @param isMaintain true keeps the current state, false closes the layout
     */
    public void initLayout(boolean isMaintain) {
        if (!isMaintain) {
            expanded = false;
        }
        setVisibility(expanded ? VISIBLE : GONE);
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Opens a closed layout, closes an open one.
     */
    public void toggle() {
        if (listener != null) {
            if (expanded) {
                listener.onPreClose();
            } else {
                listener.onPreOpen();
            }
        }
        expanded = !expanded;
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        this.listener = listener;
    }
}
