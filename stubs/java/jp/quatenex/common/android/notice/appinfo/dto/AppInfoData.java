/*
 * Stand-in for the notice service SDK (see LineNotice): the latest version of the app in the store.
 */
package jp.quatenex.common.android.notice.appinfo.dto;

public class AppInfoData {

    public String version;

    public String marketAppLink;
}
