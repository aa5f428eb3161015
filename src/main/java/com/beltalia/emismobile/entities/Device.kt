/*
 * Describes a device by name, type and id, and counts two devices equal only when all three match.
 * The nullable comparisons treat two nulls as matching, so instances still at their null defaults
 * are equal.
 */
package com.beltalia.emismobile.entities

class Device {
    private var deviceName: String? = null
    private var deviceType: String? = null
    private var deviceId: String? = null

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is Device) {
            return false
        } else {
            if (deviceId != (`object` as Device).deviceId) {
                return false
            }
            if (deviceName != (`object` as Device).deviceName) {
                return false
            }
            return if (deviceType != (`object` as Device).deviceType) {
                false
            } else {
                true
            }
        }
    }
}
