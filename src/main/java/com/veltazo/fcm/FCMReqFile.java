/*
 * Immutable holder for a token, a type code, a version number and a content string, all read back
 * only through getters.
 */
package com.veltazo.fcm;

public class FCMReqFile {

    private String token;
    private int type;
    private int version;
    private String content;

    public FCMReqFile(String token, int type, int version, String content) {
        this.token = token;
        this.type = type;
        this.version = version;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }
}
