/*
 * Turns nullable quantities into display strings: the product goes to AppUtils.formatDecimal with
 * the "0.###" pattern, the quotient is rounded up, and either null input gives an empty string.
 */
package com.beltalia.emismobile.carerecord.formatting

import com.beltalia.emismobile.framework.util.AppUtils
import kotlin.math.ceil

object QuantityFormatter {
    @JvmStatic
    fun formatProduct(doseQuantity: Double?, dailyQuantity: Double?): String {
        return if (doseQuantity != null && dailyQuantity != null) {
            val product = doseQuantity * dailyQuantity
            AppUtils.formatDecimal("0.###", product)
        } else {
            ""
        }
    }

    @JvmStatic
    fun ceilingQuotient(quantity: Double?, dailyQuantity: Double?): String {
        return if (quantity != null && dailyQuantity != null) {
            // Rounds up, so a quantity of 10 with a daily quantity of 3 gives 3.33 and then "4".
            ceil(quantity / dailyQuantity).toInt().toString()
        } else {
            ""
        }
    }
}
