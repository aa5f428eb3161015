/*
 * Names response kinds with text labels; because String is also a constant here, the label's type
 * has to be written kotlin.String.
 */
package com.beltalia.emismobile.entities

enum class ResponseType(val text: kotlin.String) {
    JsonObject("JsonObject"),
    String("String"),
    ExternalString("ExtString"),
    StringWithPostBody("StringWithPostBody"),
    JsonArray("JsonArray"),
    Boolean("Boolean");

    companion object
}
