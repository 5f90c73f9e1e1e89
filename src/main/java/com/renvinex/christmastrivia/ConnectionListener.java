package com.renvinex.christmastrivia;

// Handles tcp connection events.
public interface ConnectionListener {
    /**
     * State 3 carries a received JSON array as text; the other states carry an empty string.
     */
    void onStateChanged(int state, String message);
}
