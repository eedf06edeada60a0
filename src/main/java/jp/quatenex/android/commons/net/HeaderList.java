package jp.quatenex.android.commons.net;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;

/**
 * Request headers, in the order they are sent.
 */
public class HeaderList extends ArrayList<Header> {

    private static final long serialVersionUID = 1L;

    public HeaderList(String name, String value) {
        add(new BasicHeader(name, value));
    }
}
