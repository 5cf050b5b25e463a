// Stand-in for Huawei's task API (HMS is not served here): a task that is already complete.
package com.huawei.hmf.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply { if (exception == null) listener.onSuccess(result as T) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { exception?.let { listener.onFailure(it) } }

    companion object {
        internal fun <T> of(result: T) = Task(result, null)
        internal fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}
