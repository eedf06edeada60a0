package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The nStat values kept between runs: the LCS server's NNB cookie and the user id.
 */
final class ValueStore {

    private static final String PREF_NAME = "nstat-value-store";
    private static final String KEY_NNB = "NNB";
    private static final String KEY_ID = "id";

    private ValueStore() {
    }

    static String getNNB(Context context) {
        return prefs(context).getString(KEY_NNB, null);
    }

    static void setNNB(Context context, String nnb) {
        prefs(context).edit().putString(KEY_NNB, nnb).commit();
    }

    /**
     * The user id, made at the first call and the same afterwards.
     */
    static synchronized String getId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
