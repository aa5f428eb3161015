/*
 * Provides a base ArrayAdapter over a typed list. Subclasses build every row through
 * getCustomView, which both getView and getDropDownView use. Subclasses decide row enablement
 * through isEnabledAt, which also receives the ArrayAdapter's own answer.
 */
package com.beltalia.emismobile.framework.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.beltalia.emismobile.framework.ResourceIds

/**
 * The non-null assertions throw at construction if the context or items are null.
 */
abstract class ListArrayAdapter<T>(contextVal: Context?, items: List<T>? ) : ArrayAdapter<Any>(contextVal!!, ResourceIds.LayoutIds.simple_txtview, items!!) {

    private var items: List<T>?

    abstract fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?)  :View
    abstract fun isEnabledAt(position: Int, default: Boolean) : Boolean


    init{
        this.items = items
    }

    override fun getCount(): Int {
        return  if (items == null) 0 else items!!.size
    }

    override fun getItem(position: Int): T? {
        return  if (items == null) null else items!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * When the item at a position is null, no drop-down view is produced for it.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return  if (getItem(position)==null) null else getView(position, convertView, parent)

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        return getCustomView(position, convertView, parent)
    }

    /**
     * The superclass result is passed as default so a subclass can combine it with its own rule.
     */
    override fun isEnabled(position: Int): Boolean {
        return isEnabledAt(position, super.isEnabled(position))
    }

    fun getItems(): List<T>? {
        return items
    }

}
