package com.beltalia.emismobile.framework.util

import com.beltalia.emismobile.framework.application.EMISMobileApplication
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * @class This class is specifically used to read the file pattern specified
 * in the grammar file from the Assets Folder.
 */
object AssetFileReader {

    /**
     * This method is used to read the file from the Assets Folder.
     */
    fun readAssetFile(locales: String?, fileName: String): String {
        var assetPath = ""
        // A locale selects a subfolder: locale "en" and file "a.txt" open "en/a.txt". A null or
        // empty locale reads from the assets root.
        if (null != locales && locales.isNotEmpty()) {
            assetPath = locales + File.separator + fileName
        } else {
            assetPath = fileName
        }

        var inputStream: InputStream? = null
        try {
            inputStream =
                EMISMobileApplication.getInstance()?.appContext?.assets?.open(assetPath)
            if (null != inputStream) {
                // The buffer is sized by available() and filled by a single read call.
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                return String(buffer)
            }
        } catch (e: IOException) {

            AnalyticsHelper.logException(e)
        }

        // A missing app context or a failed open returns an empty string, not null, so callers
        // cannot tell it apart from an empty file.
        return ""
    }
}
