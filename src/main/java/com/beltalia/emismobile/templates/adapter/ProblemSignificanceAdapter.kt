/*
 * Feeds a spinner from an array of ProblemSignificanceEnum values labelled by displayName, using
 * the value as the item and its index as the id. The first entry is reported as disabled. The open
 * list reuses getView through BaseAdapter's default.
 */
package com.beltalia.emismobile.templates.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemSignificanceEnum
import com.beltalia.emismobile.templates.ResourceIds

class ProblemSignificanceAdapter(applicationContext: Context, private val significanceStatuses: Array<ProblemSignificanceEnum>):
        BaseAdapter()
{
    private val context: Context = applicationContext
    private val inflater: LayoutInflater = LayoutInflater.from(applicationContext)

    override fun getCount(): Int
    {
        return significanceStatuses.size
    }

    override fun getView(index: Int, cnvView: View?, parent: ViewGroup?): View {
        // Inflates a fresh TextView-rooted view on each call and ignores convertView.
        val view = inflater.inflate(ResourceIds.Layout2.simpleTextView, null) as TextView
        view.text = significanceStatuses[index].displayName
        return view
    }

    override fun getItem(index: Int): Any = significanceStatuses[index]

    override fun getItemId(index: Int): Long = index.toLong()

    /**
     * Only index 0 is disabled, so lists that consult isEnabled will not let it be picked; every
     * other index returns true.
     */
    override fun isEnabled(position: Int): Boolean
    {
        return position != 0
    }
}
