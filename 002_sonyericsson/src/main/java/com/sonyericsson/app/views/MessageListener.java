package com.sonyericsson.app.views;

import java.util.Hashtable;

/**
 * Denotes the event entry for handling inbound and outbound messaging between Modules.
 * 
 */
public interface MessageListener {

    /**
     * Denotes the receiving of an event.
     * Only the listener receives this event.
     * 
     * @param aKey Represents the key value that denotes this event
     * @param aParameter The parameter coupled with this key
     */
    public void onEvent(final int aKey, final Hashtable aParameter);
}
