/*
 * Episode states, each carrying a camel-case status string with no spaces.
 */
package com.beltalia.emismobile.entities.enums

enum class EpisodeStatus(val status: String) {
    NEWEPISODE("NewEpisode"),
    REVIEW("Review"),
    FLAREUP("FlareUp"),
    ENDEPISODE("EndEpisode")
}
