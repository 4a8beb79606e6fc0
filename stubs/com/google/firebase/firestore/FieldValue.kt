// Stand-in for Cloud Firestore (com.google.firebase.firestore.FieldValue): increment only.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {
    internal class NumericIncrement(val operand: Long) : FieldValue()

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = NumericIncrement(l)
    }
}
