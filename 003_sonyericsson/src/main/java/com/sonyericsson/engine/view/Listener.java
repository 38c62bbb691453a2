package com.sonyericsson.engine.view;

import java.util.Hashtable;

/**
 * Denotes the event entry for handling inbound and outbound messaging between Modules.
 * 
 */
public interface Listener {

    /**
     * Denotes the receiving of an event.
     * Only the listener receives this event.
     * 
     * @param aKey Represents the key value that denotes this event
     * @param aParameter The parameter coupled with this key
     */
    public void handleEvent(final int aKey, final Hashtable aParameter);
}
