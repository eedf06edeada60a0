package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Constants shared inside the commons library.
 */
public class PrivateConst {

    public static final LogObject COMMONS_CORE_LOG_OBJECT = new LogObject("commons");
}
