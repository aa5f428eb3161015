package com.beltalia.emismobile.entities

/**
 * The body that uploads one LocalTask row. A patient task carries the patient block and no subject.
 */
class TaskPostBody {
    var task: Task? = null
    var author: Author? = null
    var patient: Patient? = null

    class Task {
        var subject: String? = null
        var description: String? = null
        var dueDate: String? = null
        var isUrgent: Boolean = false
        var taskType: TaskType? = null
        var recipient: Recipient? = null
        // The local row this body came from, for marking it after the upload.
        var localTaskId: Int = 0
        var slotId: Int = 0
        var patientId: Int = 0
    }

    class TaskType {
        var id: Int = 0
        var description: String? = null
    }

    class Recipient {
        var id: String? = null
        var name: String? = null
    }

    class Author {
        var id: String? = null
        var name: String? = null
    }

    class Patient {
        var id: String? = null
        var name: String? = null
    }
}
