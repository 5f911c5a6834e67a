/*
 * Stand-in for the TapTap SDK's anti-addiction options.
 */
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    /**
     * Both flags are stored and never read here.
     */
    private final boolean showSwitchAccount;
    private final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
