/*
 * Accrual kinds; ElteNix counts Earned as earned and anything else as bought.
 */
package com.eltenix.core.data.consts;

public enum AccrualType {
    Earned,
    Purchased
}
