// Stand-in for an event-bus library whose names are obfuscated: c.c(key, owner, observer) subscribes,
// c.b(key, event) publishes; a sticky event a(handled, content) runs its b { } block once.
package h.a.a

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class a(private var handled: Boolean, private val content: Any?) {
    /** Runs [block] unless this event was handled already. */
    fun b(block: () -> Unit) {
        synchronized(this) {
            if (handled) return
            handled = true
        }
        block()
    }

    /** The event's content. */
    fun a() = content
}

object c {
    private val events = HashMap<String, MutableLiveData<a>>()

    private fun of(key: String) = synchronized(events) { events.getOrPut(key) { MutableLiveData<a>() } }

    fun c(key: String, owner: LifecycleOwner, observer: Observer<a>) = of(key).observe(owner, observer)

    fun b(key: String, event: a) = of(key).postValue(event)
}
