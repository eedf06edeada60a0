/*
 * Log codes paired with String.format patterns; W codes are warnings, E codes are errors, and
 * EDN_TAG closes the list.
 */
package com.linecorp.bravo.infra.line;

public enum NeloWarning
{
    W1000("W1000", "%s is not exist"),
    W1001("W1001", "cannot find stickerSet : %s"),
    W1002("W1002", "stickerId is not valid : %s-%s"),
    W1003("W1003", "stickerSet Container is empty :%s"),

    E1000("E1000", "create file failed:%s"),
    E1001("E1001", "create file failed:%s"),
    E2000("E2000", "migration420 failed at %s"),

    E3000("E3000", "%s populate failed."),
    E3001("E3001", "insert failed (%s)"),
    E3002("E3002", "insert list failed"),


    // -- line end tag -- //
    EDN_TAG("E9999", "end_tag");

    public String code;
    /**
     * Needs as many arguments as it has %s markers; W1002 takes two and E3002 takes none.
     */
    public String formatMsg;

    private NeloWarning(String code, String formatMsg) {
        this.code = code;
        this.formatMsg = formatMsg;
    }
}
