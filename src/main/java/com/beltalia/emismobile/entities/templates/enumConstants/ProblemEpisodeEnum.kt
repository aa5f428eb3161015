/*
 * Lists the episode types of a problem, each with display text, a label posted to the API and a
 * separate label read back from it. The companion functions translate names or read-back labels.
 * They also build the option lists for creating or updating a problem, depending on whether it is
 * the first episode.
 */
package com.beltalia.emismobile.entities.templates.enumConstants

enum class ProblemEpisodeEnum(val displayName: String, val apiPostLabel: String, val apiGetLabel: String) {

    /**
     * FIRST_EPISODE and NEW_EPISODE post the same "NewEpisode" label and differ only in the label
     * read back.
     */
    FIRST_EPISODE(
        displayName = "First episode",
        apiPostLabel = "NewEpisode",
        apiGetLabel = "First"
    ),
    NEW_EPISODE(
        displayName = "New episode",
        apiPostLabel = "NewEpisode",
        apiGetLabel = "New"
    ),
    REVIEW(
        displayName = "Review",
        apiPostLabel = "Review",
        apiGetLabel = "Review"
    ),
    FLARE_UP(
        displayName = "Flare up",
        apiPostLabel = "FlareUp",
        apiGetLabel = "FlareUp"
    ),
    END_EPISODE(
        displayName = "End episode",
        apiPostLabel = "EndEpisode",
        apiGetLabel = "Ended"
    );

    companion object {

        /**
         * A null or unmatched name falls back to FIRST_EPISODE.
         */
        fun fromDisplayName(displayName: String?): ProblemEpisodeEnum {
            displayName?.let { value ->
                values().forEach { problemEpisodeEnum ->
                    if (value == problemEpisodeEnum.displayName) {
                        return problemEpisodeEnum
                    }
                }
            }
            return FIRST_EPISODE
        }

        /**
         * Converts a read-back label to its post label. For example, "Ended" gives "EndEpisode",
         * and both "First" and "New" give "NewEpisode". A null or unknown label gives null.
         */
        fun getPostLabelByGetLabel(getLabel: String?): String? {
            getLabel?.let { label ->
                values().forEach { problemEpisodeEnum ->
                    if (label == problemEpisodeEnum.apiGetLabel) {
                        return problemEpisodeEnum.apiPostLabel
                    }
                }
            }
            return null
        }

        /**
         * Does the same lookup as getPostLabelByGetLabel but returns the display name, so
         * "FlareUp" gives "Flare up".
         */
        fun getDisplayNameByGetLabel(label: String?): String? {
            label?.let {
                values().forEach { problemEpisodeEnum ->
                    if (it == problemEpisodeEnum.apiGetLabel) {
                        return problemEpisodeEnum.displayName
                    }
                }
            }
            return null
        }

        /**
         * FIRST_EPISODE is never offered here. When firstEpisode is true the result is
         * NEW_EPISODE, REVIEW and FLARE_UP, and when it is false END_EPISODE is added.
         */
        fun getEpisodeChoices(firstEpisode: Boolean): Array<ProblemEpisodeEnum> {
            return if (firstEpisode) {
                values().filter { it != FIRST_EPISODE && it != END_EPISODE }.toTypedArray()
            } else {
                values().filter { it != FIRST_EPISODE }.toTypedArray()
            }
        }

        /**
         * Drops NEW_EPISODE instead of FIRST_EPISODE. When firstEpisode is true the result is
         * FIRST_EPISODE, REVIEW and FLARE_UP, and when it is false END_EPISODE is added.
         */
        fun getEpisodeUpdateChoices(firstEpisode: Boolean): Array<ProblemEpisodeEnum> {
            return if (firstEpisode) {
                values().filter { it != NEW_EPISODE && it != END_EPISODE }.toTypedArray()
            } else {
                values().filter { it != NEW_EPISODE }.toTypedArray()
            }
        }
    }
}
