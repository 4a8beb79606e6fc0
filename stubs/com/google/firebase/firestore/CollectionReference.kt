// Stand-in for Cloud Firestore (com.google.firebase.firestore.CollectionReference), see FirebaseFirestore.
package com.google.firebase.firestore

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String
) {
    /**
     * Joins any path without the SDK's check that the result names a document.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}
