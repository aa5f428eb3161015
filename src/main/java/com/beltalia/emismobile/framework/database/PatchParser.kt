/*
 * Reads the database patch XML asset with a pull parser into a list of DatabasePatch objects.
 * Patch elements carry a DatabaseVersion attribute, nested SqlBatch elements carry an
 * ExecutionOrder, and Statement elements hold the SQL text. Tag names match regardless of case.
 * While walking the events, the parser keeps the current patch, batch and text in fields, and a
 * second parse call appends to the same list.
 */
package com.beltalia.emismobile.framework.database

import android.content.Context
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.database.sections.SqlBatch
import com.beltalia.emismobile.framework.database.sections.DatabasePatch
import com.beltalia.emismobile.framework.util.AppUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException

class PatchParser(private val context: Context?) {

    //region Member Fields
    private var currentPatch: DatabasePatch? = null
    /**
     * The batch being filled. It is added to currentPatch when its end tag arrives.
     */
    private var currentBatch: SqlBatch? = null
    /**
     * The most recent text event, used when a Statement end tag is reached.
     */
    private var currentText: String? = null
    private val patches: ArrayList<DatabasePatch>
    //endregion Member Fields

    //region Public
    fun parse(): ArrayList<DatabasePatch> {
        var stream: java.io.InputStream? = null
        try {
            // Obtain the XmlPullParser and create the parser from the asset manager
            // of the supplied Context
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true

            val parser = factory.newPullParser()
            val assets = context?.getAssets()
            // The asset file name comes from a string resource.
            stream = assets?.open(AppUtils.getStringResource(ResourceIds.CommonStrings.database_patches_file))
            parser.setInput(stream, null)

            var eventType = parser.getEventType()
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.getName()
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (name.equals("Patch", ignoreCase = true)) {
                            // Each Patch start tag begins a new patch, which joins the list only
                            // at its end tag.
                            currentPatch = DatabasePatch()
                            val versionText = parser.getAttributeValue(null, "DatabaseVersion")
                            val version = Integer.parseInt(versionText)
                            if (currentPatch != null)
                                currentPatch!!.version = version
                        }
                        if (name.equals("SqlBatch", ignoreCase = true)) {
                            currentBatch = SqlBatch()
                            val indexText = parser.getAttributeValue(null, "ExecutionOrder")
                            val index = Integer.parseInt(indexText)
                            if (currentBatch != null)
                                currentBatch!!.executionOrder = index
                        }
                    }
                    XmlPullParser.TEXT -> currentText = parser.getText()
                    XmlPullParser.END_TAG -> {
                        if (name.equals("Patch", ignoreCase = true)) {
                            if (currentPatch != null)
                                patches.add(currentPatch!!)
                        }
                        if (name.equals("SqlBatch", ignoreCase = true)) {
                            // A batch is kept only while inside a patch whose batches list exists.
                            if (currentBatch != null && currentPatch != null && currentPatch!!.batches != null)
                                currentPatch!!.batches!!.add(currentBatch!!)
                        }
                        if (name.equals("Statement", ignoreCase = true) && currentText != null) {
                            // Trims leading and trailing whitespace and control characters, so
                            // indented SQL spread over lines becomes one statement string.
                            val statement = currentText!!.trim { it <= ' ' }
                            if (currentBatch != null && currentBatch!!.statements != null)
                                currentBatch!!.statements!!.add(statement)
                        }
                    }
                }
                // next moves to the following event. Text between tags also arrives as TEXT events
                // and updates currentText.
                eventType = parser.next()
            }

        } catch (ex: XmlPullParserException) {

        } catch (ex: IOException) {

        } finally {
            try {
                stream?.close()
            } catch (ex: IOException) {
            }
        }

        // Patches completed before an XML or IO error are still returned, because those errors end
        // the loop quietly.
        return patches
    }
    //endregion Public

    //region Constructors
    init {
        // Filled by parse and returned directly to the caller.
        this.patches = ArrayList<DatabasePatch>()
    }
    //endregion Constructors
}
