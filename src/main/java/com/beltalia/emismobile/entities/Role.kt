/*
 * Declares Role as a class with no properties or methods.
 */
package com.beltalia.emismobile.entities

class Role
