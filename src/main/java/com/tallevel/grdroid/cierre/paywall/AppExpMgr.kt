/*
 * Keeps one in-memory AppExp and refreshes it from a server, with a copy on disk for when the
 * download fails. fetchExperiencesSync must run first: it downloads when nothing is cached, when
 * the user type changed, or when an hour has passed. After a good download it replaces the cache,
 * and it saves the raw XML to a private file whenever the download returns one. The getters only
 * read the cached AppExp and return empty results until a fetch has succeeded or the disk copy has
 * been loaded.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import android.net.Uri
import android.util.Xml
import androidx.annotation.IntDef
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.XmlDownloader
import com.tallevel.grdroid.preferences.GRPreferences
import org.json.JSONArray
import org.xml.sax.SAXException
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.Reader

class AppExpMgr private constructor()
{
    /**
     * Null until a download or a disk read succeeds, and never set back to null after that.
     */
    private var mAppExp: AppExp? = null
    private var mTimestamp: Long = 0
    private var mCurrentUserType: Int = 0

    /**
     * Limits getExperience's type argument to the three constants in the companion object; this is
     * checked by lint only, not at runtime.
     */
    @IntDef(CONTENT_EXPERIENCE, SECTION_EXPERIENCE, MODULE_EXPERIENCE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ExperienceType

    // Attempt to read experience Info from disk
    private fun readExperienceFromFile(ctx: Context): AppExp?
    {
        try
        {
            // No experience information in Memory, let's read it from disk
            val buffer = StringBuilder()
            // Reads the last XML saved by writeExperienceToFile from the app's private files
            // directory.
            val reader: Reader = FileReader(File(ctx.filesDir, EXPERIENCE_FILE_NAME))
            val volleyJson = CharArray(BUFFER_SIZE)
            var nread = reader.read(volleyJson)
            // Reads 512-char chunks until read returns -1, so a file of 1300 chars takes three
            // reads.
            while (nread >= 0)
            {
                buffer.append(volleyJson, 0, nread)
                nread = reader.read(volleyJson)
            }
            if (buffer.isNotEmpty())
            {
                val result: MutableMap<String, Any> = HashMap()
                val contentHandler = AppExpContentHandler()
                contentHandler.attachDownloadData(result)
                // Parses with the same handler used for downloads, so disk data gives the same
                // AppExp shape.
                Xml.parse(buffer.toString(), contentHandler)
                return result[AppExpContentHandler.KEY_APP_EXPERIENCE] as AppExp?
            }
        }
        catch(ioe: IOException)
        {
            Log.e(TAG, "readExperienceFromFile() IOException: ${ioe.message}")
        }
        catch(se: SAXException)
        {
            Log.e(TAG, "readExperienceFromFile() SAXException: ${se.message}")
        }
        // A missing file, an empty file or bad XML all give null here.
        return null
    }

    private fun writeExperienceToFile(ctx: Context, strExperience: String) {
        try
        {
            val file = File(ctx.filesDir, EXPERIENCE_FILE_NAME)
            val writer = FileWriter(file)
            writer.write(strExperience)
            writer.flush()
            writer.close()
            Log.d(TAG, "writeExperienceToFile() Escritura correcta")
        }
        catch(ioe: IOException)
        {
            Log.e(TAG, "writeExperienceToFile() ioe:${ioe.message}")
        }
    }

    /**
     * Blocks while downloading, so callers should keep it off the main thread.
     */
    fun fetchExperiencesSync(ctx: Context, url: String?, userType: Int)
    {
        val diffUserType = mCurrentUserType != userType
        // REFRESH_TIME_MS is 3,600,000 ms, so an item cached at 10:00 is fetched again by a call
        // at 11:00 or later.
        val timestampElapsed = System.currentTimeMillis() - mTimestamp > REFRESH_TIME_MS
        if (mAppExp == null || diffUserType || timestampElapsed)
        {
            val builder = Uri.Builder()
            builder.appendQueryParameter("status", userType.toString())
            builder.appendQueryParameter("idApp", GRPreferences.getIdGrupo(ctx))
            builder.appendQueryParameter("versionApp", GRPreferences.getAppVersion(ctx))
            builder.appendQueryParameter("userAgent", CierreApp.getUserAgent(ctx))
            builder.appendQueryParameter("idSuscriptor", CierreApp.getCredentials(ctx).noSubscriptor)
            // Form-encoded body, for example "status=2&idApp=...", built from the user type, app
            // ids and subscriber number.
            val body = builder.build().encodedQuery

            val result = XmlDownloader()
                    .body(body)
                    .parser(AppExpContentHandler())
                    .sync(url)
            Log.d(TAG, "fetchExperiencesSync() url:$url | body:$body")
            val newExp = result[AppExpContentHandler.KEY_APP_EXPERIENCE] as AppExp?
            if (newExp != null )
            {
                mAppExp = newExp
                mTimestamp = System.currentTimeMillis()
                mCurrentUserType = userType
                Log.i(TAG, "fetchExperiencesSync() new info$mAppExp")
            }
            else if (mAppExp == null)
            {
                // No experience information in Memory, let's read it from disk
                val diskExperience = readExperienceFromFile(ctx)
                if (diskExperience != null)
                {
                    // mTimestamp is not changed here. Since mAppExp was null, no download has
                    // succeeded yet and mTimestamp is still 0, so the next call tries the server
                    // again.
                    mAppExp = diskExperience
                    mCurrentUserType = userType
                    Log.e(TAG, "fetchExperiencesSync() download error, reading experience from Disk: $mAppExp".trimIndent())
                }
                else
                {
                    Log.e(TAG, "fetchExperiencesSync() download error, keeping old value")
                }
            }
            else
            {
                Log.e(TAG, "fetchExperiencesSync() download error, can't determine experience")
            }
            //Storage Info of Experience API
            val strExperience = result["xmlResponse"] as String?
            if (strExperience != null)
            {
                writeExperienceToFile(ctx, strExperience)
            }
        }
        else
        {
            if (timestampElapsed) mTimestamp = System.currentTimeMillis()
            Log.i(TAG, "fetchExperiencesSync() no update needed, diffUserType:$diffUserType, timestampElapsed: $timestampElapsed")
        }
    }

    fun getAdContexts() : String
    {
        // Returns the ad contexts as JSON array text, or an empty string when nothing is cached or
        // conversion throws.
        mAppExp?.let {
            try
            {
                return JSONArray(it.adContext).toString()
            }
            catch(e:Exception)
            {
                Log.e(TAG, "getContextSeccion()" + e.message)
            }
        }
        return ""
    }

    /**
     * Looks up a context-section item by section id; it returns null when nothing is cached, no
     * map was parsed or the id is absent.
     */
    fun getContextSection(sectionId:String) : ExpItem?
    {
        mAppExp?.let {
            try
            {
                it.contextSectionExp?.let{ map ->
                    return map[sectionId]
                }
            }
            catch(e:Exception)
            {
                Log.e(TAG, "getContextSeccion()" + e.message)
            }
        }
        return null
    }

    fun getExperience(@ExperienceType expType: Int, contentId: String?): ExpItem?
    {
        var experienceInfo: ExpItem? = null
        mAppExp?.let {
            // Find what type of experience are we asking for
            var mapExp:Map<String, ExpItem>? = null
            // An expType outside the three constants leaves mapExp null, so the result is null and
            // the miss is logged.
            when(expType)
            {
                CONTENT_EXPERIENCE ->
                    mapExp = it.contentExp
                SECTION_EXPERIENCE ->
                    mapExp = it.sectionExp
                MODULE_EXPERIENCE ->
                    mapExp = it.moduleExp
            }
            // Look for the experience
            if (mapExp != null)
            {
                experienceInfo = mapExp[contentId]
            }
        }
        if (experienceInfo == null)
        {
            Log.e(TAG, "getExperience() no experience available for: $contentId")
        }
        return experienceInfo
    }

    companion object
    {
        const val CONTENT_EXPERIENCE = 1
        const val SECTION_EXPERIENCE = 2
        const val MODULE_EXPERIENCE = 3
        private const val REFRESH_TIME_MS = (1000 * 60 * 60 // 1 hour
                ).toLong()
        const val TAG = "AppExpMgr"
        private const val BUFFER_SIZE = 512  // The size of the data chunk read from disk
        private const val EXPERIENCE_FILE_NAME = "AppExperience.xml"
        // Created on the first call to get() and reused by every later call.
        private var sAppExpMgr: AppExpMgr? = null

        @JvmStatic
        fun get(): AppExpMgr =
                sAppExpMgr ?: AppExpMgr().also { sAppExpMgr = it }
    }
}
