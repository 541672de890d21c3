package com.tallevel.cancha.jobs

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.dialogs.MiCarpetaDialog
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job: My Folder (MiCarpetaFragment, MiCarpetaAdapter, MiCarpetaDialog): saving from an article, listing, opening offline, deleting. */
@RunWith(NewInstallRunner::class)
class MyFolderTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun savedArticleIsListedOpensOfflineAndIsDeleted() {
        val main = Reader.startedApp()
        val c = Reader.openFromFront(main, "Tigres golea a Cóndores", "no tuvo piedad")
        val d = c.get()
        Reader.fabAction(d, 7)
        assertEquals("Nota guardada en Mi Carpeta", ShadowToast.getTextOfLatestToast())
        // Saved once only.
        Reader.fabAction(d, 7)
        assertEquals("La nota ya está en Mi Carpeta", ShadowToast.getTextOfLatestToast())
        Reader.close(c)

        // The folder lists it, with its picture stored on the device.
        Reader.tool(main, "Mi Carpeta")
        val rv = main.findViewById<RecyclerView>(R.id.recycler_mi_carpeta)
        AppRun.idleUntil(5.0) { Reader.findText(rv, "Tigres golea a Cóndores") != null }
        val picture = File(AppStorage.getExternalStoragePath(main) + "favfiles/",
            Utilities.md5("http://127.0.0.1:8089/files/img/notas/1001.png"))
        AppRun.idleUntil(5.0) { picture.length() > 0 }
        assertTrue("picture stored", picture.length() > 0)
        assertEquals(1, rv.adapter!!.itemCount)

        // Without a connection the saved article still opens with its text.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Reader.tap(Reader.findText(rv, "Tigres golea a Cóndores")!!)
        val offline = Reader.started(DetailActivity::class.java) { Reader.body(it).any { t -> t.contains("no tuvo piedad") } }
        assertTrue("opens offline", offline != null)
        Reader.close(offline!!)

        // Deleting: the bin selects, a tap marks the article, the bin asks, Apply deletes it and its picture.
        val bin = main.findViewById<View>(R.id.fab_delete)
        bin.performClick()
        Reader.tap(Reader.findText(rv, "Tigres golea a Cóndores")!!)
        bin.performClick()
        AppRun.idleUntil(1.0)
        val folder = main.supportFragmentManager.fragments.first { it.childFragmentManager.findFragmentByTag(MiCarpetaDialog::class.java.name) != null }
        val dialog = folder.childFragmentManager.findFragmentByTag(MiCarpetaDialog::class.java.name) as MiCarpetaDialog
        dialog.requireView().findViewById<View>(R.id.btn_apply).performClick()
        AppRun.idleUntil(3.0) { rv.adapter?.itemCount == 0 }
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.txt_mi_carpeta).visibility)
        assertFalse("picture deleted", picture.exists())
    }
}
