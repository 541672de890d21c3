package com.tallevel.cancha.jobs

import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Job: My Folder (MiCarpetaFragment, MiCarpetaAdapter). Saving an article goes through the article's share button,
 * which is for subscribers (DetailActivity's access check), so a new user reaches only the folder's list.
 */
@RunWith(NewInstallRunner::class)
class MyFolderTest {
    @Before
    fun server() = AppRun.server()

    @Test
    fun newUsersFolderListsNothingAndSaysSo() {
        val main = AppRun.startMain()
        AppRun.openTool(main, "Mi Carpeta")
        assertTrue(AppRun.idleUntil(5.0) { main.findViewById<RecyclerView>(R.id.recycler_mi_carpeta)?.isShown == true })
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recycler_mi_carpeta).adapter?.itemCount ?: 0)
        AppRun.see("Aún no tienes artículos guardados en Mi Carpeta")
    }
}
