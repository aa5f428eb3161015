/*
 * Declares a callback that receives a nullable list of appointment slots, either whole or together
 * with a position.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import com.beltalia.emismobile.carerecord.appointment.model.AppointmentSlot
import java.util.ArrayList

interface EpisodeListener {
    fun setEpisodes(episodes: ArrayList<AppointmentSlot>?)
    fun setEpisodesAt(episodes: ArrayList<AppointmentSlot>?, position: Int)
}
