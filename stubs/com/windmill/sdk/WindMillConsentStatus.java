/*
 * Stand-in for the WindMill (ToBID) SDK's GDPR consent status.
 */
package com.windmill.sdk;

public enum WindMillConsentStatus {
    ACCEPT
}
