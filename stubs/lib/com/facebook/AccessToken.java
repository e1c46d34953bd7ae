/*
 * Stand-in for the Facebook SDK's AccessToken, not part of the SDK: the token the stand-in sign-in
 * (FacebookActivity) hands back, with the permissions granted and declined.
 */
package com.facebook;

import java.util.Set;

public class AccessToken {

    private final String token;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;

    /**
     * Takes only the token and permissions, where the SDK's constructor also needs the app and
     * user ids.
     */
    public AccessToken(String token, Set<String> permissions, Set<String> declinedPermissions) {
        this.token = token;
        this.permissions = permissions;
        this.declinedPermissions = declinedPermissions;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
