package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.OrgConfig

/**
 * Interface for organisation config database operations.
 */
interface OrgConfigStore {

    /**
     * Saves the given [config].
     */
    fun saveOrgConfig(config: OrgConfig): Int
}
