/*
 * Property ids the binding classes compare against; onChangeProperty checks propertyNone to mark a
 * binding dirty.
 */
package com.beltalia.emismobile.templates;

public final class BindingIds {

    public static final int propertyNone;
    public static final int propertyText;
    public static final int propertyValue;
    public static final int propertyColor;

    static {
        propertyNone = 0;
        propertyText = 4;
        propertyValue = 6;
        propertyColor = 7;
    }
}
