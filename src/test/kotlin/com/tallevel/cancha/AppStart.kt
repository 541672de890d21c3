package com.tallevel.cancha

import com.tallevel.cancha.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (tools/start.sh): the app from its launcher as a new user's first start, against the
 * stand-in server. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AppRun.server()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppRun.idleUntil(8.0)
        println("=== The screen shows ===")
        AppRun.screenTexts().forEach { println(it) }
        val png = File("target/screen.png")
        AppRun.screenshot(png)
        println("=== Picture: ${png.absolutePath} ===")
    }
}
