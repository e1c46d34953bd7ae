package com.ralravel.zalo.zalosdk.oauth;

/**
 * Permissions that can be asked of the Zalo app.
 */
public enum Permissions {
}
