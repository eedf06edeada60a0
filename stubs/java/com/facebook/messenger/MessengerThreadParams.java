package com.facebook.messenger;

/**
 * Stand-in for the Messenger Platform SDK's MessengerThreadParams (an AAR not served here): the
 * thread that a Messenger reply goes back to.
 */
public class MessengerThreadParams {
    public final String threadToken;

    public MessengerThreadParams(String threadToken) {
        this.threadToken = threadToken;
    }
}
