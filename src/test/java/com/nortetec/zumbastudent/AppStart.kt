/*
 * Launches the manifest's launcher activity under Robolectric, idles for a fixed time, then prints
 * the visible view tree and saves a PNG of the window. main runs start() through JUnitCore and
 * turns the result into the process exit code, so the AppTestBase server setup runs before start()
 * does.
 */
package com.nortetec.zumbastudent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app with Robolectric as its host: `mvn -q test-compile exec:exec@run`
 * (`-Dstart.seconds=N` idles longer). It launches the manifest's launcher activity against the
 * REST stand-in, lets the app's requests finish, prints the view tree and writes
 * target/start.png. Surefire does not pick this class up.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Asks the package manager which activity answers MAIN/LAUNCHER in the app's own package;
        // the !! fails the run when none is declared.
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 5
        // The condition never holds, so this always idles for the whole time: 5 seconds unless
        // start.seconds parses as a number, so -Dstart.seconds=20 gives 20.
        idleUntil(seconds) { false }
        println("Screen: $name")
        print(activity.window.decorView, "")
        val view = activity.window.decorView
        // The size comes from the decor view after setup() has laid it out; ARGB_8888 keeps
        // transparency in the PNG.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun print(view: View, indent: String) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views without an id print no #name, and neither do ids whose entry-name lookup throws.
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        // Each nesting level adds two spaces of indent.
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            // Any failure gives exit code 1, so the calling build step sees the failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
