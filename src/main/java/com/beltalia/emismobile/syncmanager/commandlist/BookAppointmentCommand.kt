/*
 * Sends a booking request, built from the context's input, through BookAppointmentRequest and puts
 * the response in the result. A null context passes a null parameter to send, and a null response
 * leaves the result without a value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.BookAppointmentParam
import com.beltalia.emismobile.entities.BookingAppointmentResult
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.BookAppointmentRequest

/**
 * Command of the sync command centre that books an appointment and returns the booking result.
 */

class BookAppointmentCommand : ICommand<BookAppointmentParam, BookingAppointmentResult> {

    @Override
    override fun Execute(commandContext: CommandContext<BookAppointmentParam>?): CommandResult {
        val result = CommandResult()
        val bookAppRequest = commandContext?.input
        // A new request object is made on each call, so no request state carries over between
        // bookings.
        val request = BookAppointmentRequest()
        val response = request.send(bookAppRequest)
        if (response != null) {
            result.value = response
        }
        return result
    }
}
