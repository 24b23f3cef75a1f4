/*
 * Stands in for Firebase Cloud Messaging. There is no push service here: it hands out a token it
 * makes up once per process, and nothing is ever pushed to it.
 */
package com.google.firebase.messaging;

import java.util.UUID;

import t2.l_2;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = "standin-" + UUID.randomUUID();

    private FirebaseMessaging() {
    }

    /** getInstance */
    public static FirebaseMessaging n() {
        return instance;
    }

    /** getToken */
    public l_2 q() {
        return new l_2(token, null);
    }
}
