// Stand-in for Cloud Firestore (not served here): documents are kept in memory and each write is
// logged (tag "Firestore": path and data); set returns a completed Task of the real play-services-tasks.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = HashMap<String, Any>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun set(data: Any): Task<Void> {
        synchronized(firestore) { firestore.documents[path] = data }
        Log.i("Firestore", "$path $data")
        return Tasks.forResult(null)
    }
}
