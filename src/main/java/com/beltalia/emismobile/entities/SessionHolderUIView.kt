package com.beltalia.emismobile.entities

/**
 * One row of the holder-filter spinner: a filter with the session holders it selects.
 */
class SessionHolderUIView(var filter: SessionHolderFilter? = null, var holders: MutableList<SessionHolder>? = null)
