/*
 * Reports whether billing is on by reading BillingHelper's ENABLED flag.
 */
package com.melsavio.nes.common;

public class BillingSwitch {
    public static boolean isBillingEnabled() {
        return BillingHelper.ENABLED;
    }
}
