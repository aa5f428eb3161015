/*
 * Returns a new SqlUserRepository on every call, typed as UserService.
 */
package com.beltalia.emismobile.framework.service

object ServiceFactory {

    @JvmStatic
    fun createUserService(): UserService {
        return SqlUserRepository()
    }
}
