/*
 * Immutable holder that pairs a current token with a new token and a type code, all read back only
 * through getters.
 */
package com.veltazo.fcm;

public class FCMReqToken {

    private String token;
    private int type;
    private String newtoken;

    public FCMReqToken(String token, int type, String newtoken) {
        this.token = token;
        this.type = type;
        this.newtoken = newtoken;
    }

    public String getNewToken() {
        return newtoken;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
