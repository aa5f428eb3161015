/*
 * Posts an assessment outcome body taken from the context's input through
 * BookAssessmentOutcomeSync. Whatever sendAndWait returns becomes the result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.BookAssessmentOutcomePostBody
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.BookAssessmentOutcomeSync

class BookAssessmentOutcomeCommand : ICommand<BookAssessmentOutcomePostBody, Boolean> {

    @Override
    override fun Execute(commandContext: CommandContext<BookAssessmentOutcomePostBody>?): CommandResult?  {
        val command = CommandResult()
        // The cast fails when the context or its input is null, so a body is required.
        val bookAssessmentOutcomePostBody : BookAssessmentOutcomePostBody = commandContext?.input as BookAssessmentOutcomePostBody
        val bookAssessmentOutcomeSync = BookAssessmentOutcomeSync(bookAssessmentOutcomePostBody)
        command.value = bookAssessmentOutcomeSync.sendAndWait()
        return command
    }
}
