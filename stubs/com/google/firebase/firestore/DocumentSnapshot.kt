// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentSnapshot), see FirebaseFirestore.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()
}
