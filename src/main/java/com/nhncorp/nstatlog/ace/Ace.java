package com.nhncorp.nstatlog.ace;

/**
 * Ace log를 쏘기 위한 클라이언트를 관리한다.<br/>
 * {@link Ace#init(AceClient)}를 이용하여 클라이언트를 세팅하고,<br/>
 * {@link Ace#client()}를 사용하여 클라이언트를 가져올 수 있다.
 */
public class Ace {
    private static volatile AceClient client = new DummyAceClient();

    /**
     * 클라이언트를 세팅한다. 이미 세팅된 클라이언트가 덮어씌워진다.
     */
    public static void init(AceClient aceClient) {
        client = aceClient;
    }

    /**
     * 클라이언트를 얻는다.
     */
    public static AceClient client() {
        return client;
    }
}
