/*
 * Five constants with no fields or methods attached.
 */
package com.milalia.eptt.android.service;

public enum LoginResult {
    SOFTWARE_VALID,
    SOFTWARE_INVALID,
    SUBSCRIPTION_TIMEOUT,
    AUTH_FAILURE,
    SERVER_BUSY
}
