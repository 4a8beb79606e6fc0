// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): an in-memory
// document store for this process. Every document exists, empty until a field is written; update()
// writes fields (FieldValue.increment adds to the stored number, a missing field counting as 0) and
// completes successfully. A test reads a field back with
//   FirebaseFirestore.getInstance().collection("StateLock").document("TurnOn").get().result.getLong("Numbers")
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, MutableMap<String, Any?>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
