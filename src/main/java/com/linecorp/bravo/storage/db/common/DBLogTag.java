package com.linecorp.bravo.storage.db.common;

/**
 * Shared log tag; DBOpenHelper builds its LogObject from it.
 */
public class DBLogTag {

    public static final String TAG = "database"; // DBTable 사용 Log 출력용 Tag값
}
