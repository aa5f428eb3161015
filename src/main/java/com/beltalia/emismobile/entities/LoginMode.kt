/*
 * Names the two modes a login can run in, online or offline.
 */
package com.beltalia.emismobile.entities

enum class LoginMode private constructor() {
    ONLINE, OFFLINE
}
