/*
 * Feeds a spinner from an array of ProblemDaysEnum values. The closed spinner shows each value's
 * spinnerOnDisplayName, while the open list shows its displayName. The item is the enum value
 * itself, and its index serves as the id.
 */
package com.beltalia.emismobile.templates.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemDaysEnum
import com.beltalia.emismobile.templates.ResourceIds

class ProblemDaysAdapter(applicationContext: Context, private val problemDays: Array<ProblemDaysEnum>):
        BaseAdapter()
{
    private val context: Context = applicationContext
    private val inflater: LayoutInflater = LayoutInflater.from(applicationContext)

    override fun getCount(): Int
    {
        return problemDays.size
    }

    override fun getView(index: Int, cnvView: View?, parent: ViewGroup?): View {
        // A new view is inflated on every call and convertView is not reused. Because no parent is
        // passed, the root layout parameters are not applied, and the layout root must be a
        // TextView for the cast.
        val view = inflater.inflate(ResourceIds.Layout2.simpleTextView, null) as TextView
        view.text = problemDays[index].spinnerOnDisplayName
        return view
    }

    override fun getDropDownView(index: Int, cnvView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(ResourceIds.Layout2.simpleTextView, null) as TextView
        view.text = problemDays[index].displayName
        return view
    }

    override fun getItem(index: Int): Any = problemDays[index]

    override fun getItemId(index: Int): Long = index.toLong()
}
