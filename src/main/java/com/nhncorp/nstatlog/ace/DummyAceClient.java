package com.nhncorp.nstatlog.ace;

/**
 * The client {@link Ace} hands out before {@link Ace#init(AceClient)}: it drops every log.
 */
public class DummyAceClient extends AceClient {

    @Override
    public void request(AceFields params) {
    }

    @Override
    public boolean isWifiConnected() {
        return false;
    }
}
