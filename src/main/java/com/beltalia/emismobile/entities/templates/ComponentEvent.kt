package com.beltalia.emismobile.entities.templates

/**
 * Encounter events recorded for a component, with their occurrence numbers.
 */
class ComponentEvent {

    var encounterEvents: List<EncounterEvent>? = null

    var occurrences: List<Int>? = null

    var flag1: Boolean = false
    var flag2: Boolean = false
    var flag3: Boolean = false
    var flag4: Boolean = false

    // The state the template screens keep for a filled component.
    var events: List<EncounterEvent>? = null
    var selectedIndices: MutableList<Int>? = null
    var multiSelect: Boolean = false
    var answered: Boolean = false
    var include: Boolean = false
    var valid: Boolean = false
    var isActive: Boolean = false
    var isCleared: Boolean = false
    var isPending: Boolean = false
    var isRemoved: Boolean = false
    var isSecondaryOnly: Boolean = false
    var hasDefault: Boolean = false
    var pickListOnly: Boolean = false
    var readOnly: Boolean = false
    var uncodedReactionSet: Boolean = false
    var label: String? = null
    var term: String? = null
    var groupName: String? = null
    var helpText: String? = null
    var altText: String? = null
    var placeholder: String? = null
    var minValue: String? = null
    var maxValue: String? = null

    // Other names the screens use for the same state.
    // flag1: the row's event is kept (saved); each row names it in its own words. flag2: it came
    // from a stored consultation (persisted).
    var saved: Boolean
        get() = flag1
        set(value) { flag1 = value }
    var persisted: Boolean
        get() = flag2
        set(value) { flag2 = value }
    var checked: Boolean
        get() = flag1
        set(value) { flag1 = value }
    var complete: Boolean
        get() = flag1
        set(value) { flag1 = value }
    var changed: Boolean
        get() = flag1
        set(value) { flag1 = value }
    var hasValue: Boolean
        get() = flag1
        set(value) { flag1 = value }
    var hasAnnotations: Boolean
        get() = flag1
        set(value) { flag1 = value }

    @set:JvmName("setIsComplete")
    var isComplete: Boolean
        get() = complete
        set(value) { complete = value }
    @set:JvmName("setIsValid")
    var isValid: Boolean
        get() = valid
        set(value) { valid = value }
    var hasChanged: Boolean
        get() = changed
        set(value) { changed = value }
}
