/*
 * Feeds a spinner from an array of ProblemEpisodeEnum values, labelling each with its displayName,
 * using the value as the item and its index as the id. There is no getDropDownView override, so
 * BaseAdapter's default reuses getView and the open list looks the same.
 */
package com.beltalia.emismobile.templates.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.templates.ResourceIds

class ProblemEpisodeAdapter(applicationContext: Context, private val problemEpisodes: Array<ProblemEpisodeEnum>):
        BaseAdapter()
{
    private val context: Context = applicationContext
    private val inflater: LayoutInflater = LayoutInflater.from(applicationContext)

    override fun getCount(): Int
    {
        return problemEpisodes.size
    }

    override fun getView(index: Int, cnvView: View?, parent: ViewGroup?): View {
        // Inflates a fresh TextView-rooted view on each call and ignores convertView.
        val view = inflater.inflate(ResourceIds.Layout2.simpleTextView, null) as TextView
        view.text = problemEpisodes[index].displayName
        return view
    }

    override fun getItem(index: Int): Any = problemEpisodes[index]

    override fun getItemId(index: Int): Long = index.toLong()
}
