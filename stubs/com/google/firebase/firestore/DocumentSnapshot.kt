// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentSnapshot), see FirebaseFirestore.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()
}
