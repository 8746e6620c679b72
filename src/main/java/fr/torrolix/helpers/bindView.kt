package fr.torrolix.helpers

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Lazy view bindings: `val tv: TextView by bindView(R.id.tv)` looks the view up on first use,
 * after setContentView, and keeps it. A missing id throws, naming the property.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
        LazyView { a: Activity, p -> a.findViewById<V>(id) ?: viewNotFound(id, p) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        LazyView { h: RecyclerView.ViewHolder, p -> h.itemView.findViewById<V>(id) ?: viewNotFound(id, p) }

private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${property.name}' not found.")

private class LazyView<in T, out V>(private val find: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var view: Any? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (view == null) view = find(thisRef, property)
        return view as V
    }
}
