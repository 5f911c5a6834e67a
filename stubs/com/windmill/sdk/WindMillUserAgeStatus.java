/*
 * Stand-in for the WindMill (ToBID) SDK's age-restriction status.
 */
package com.windmill.sdk;

public enum WindMillUserAgeStatus {
    WindAgeRestrictedStatusNO
}
