package com.sonyericsson.jme.ui;

public final class FirstElementAdapter extends ListSwapper {
    protected FirstElementAdapter(final ImageChoiceGroup sourceList) {
        super(sourceList);
    }

    /**
     * Items are arrays, and sorting uses their first element.
     */
    protected final Object getSortKey(final Object item) {
        return ((Object[]) item)[0];
    }
}
