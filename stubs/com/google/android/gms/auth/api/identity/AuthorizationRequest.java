/*
 * Stands in for Play services' AuthorizationRequest: the scopes asked for.
 */
package com.google.android.gms.auth.api.identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the scopes unreadable; Play services' class returns them from getRequestedScopes.
 */
public final class AuthorizationRequest {

    private final List scopes;

    private AuthorizationRequest(List scopes) {
        this.scopes = scopes;
    }

    /** builder */
    public static Builder q() {
        return new Builder();
    }

    public static final class Builder {
        private final List scopes = new ArrayList();

        /** setRequestedScopes */
        public Builder g(List requested) {
            scopes.clear();
            scopes.addAll(requested);
            return this;
        }

        /** build */
        public AuthorizationRequest b() {
            return new AuthorizationRequest(new ArrayList(scopes));
        }
    }
}
