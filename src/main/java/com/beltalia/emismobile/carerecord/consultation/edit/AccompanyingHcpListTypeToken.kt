package com.beltalia.emismobile.carerecord.consultation.edit

import com.beltalia.emismobile.entities.AccompanyingHCP
import com.google.gson.reflect.TypeToken

/**
 * A [TypeToken] for the accompanying hcp list
 */
class AccompanyingHcpListTypeToken : TypeToken<ArrayList<AccompanyingHCP>>()
