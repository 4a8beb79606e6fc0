// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentReference), see FirebaseFirestore.
// Its tasks are real play-services Tasks, already complete.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String
) {
    fun update(field: String, value: Any?): Task<Void> {
        synchronized(firestore) {
            // Creates a missing document, while the SDK's update fails with NOT_FOUND when the
            // document does not exist.
            val data = firestore.documents.getOrPut(path) { HashMap() }
            data[field] = if (value is FieldValue.NumericIncrement) {
                val current = data[field]
                if (current is Number) current.toLong() + value.operand else value.operand
            } else {
                value
            }
        }
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> {
        val data = synchronized(firestore) { firestore.documents[path]?.let { HashMap(it) } }
        return Tasks.forResult(DocumentSnapshot(data))
    }
}
