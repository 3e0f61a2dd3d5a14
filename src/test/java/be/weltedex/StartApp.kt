package be.weltedex

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app (README): the launcher Activity under Robolectric, with the ids from -Dexcursion,
 * -Dworkspace and -Dtraveler, waits for its prefetch, then prints the files in the app's cache folder.
 * Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("excursionId", System.getProperty("excursion", "1").toInt())
            .putExtra("workspaceId", System.getProperty("workspace", "-1").toInt())
            .putExtra("travelerId", System.getProperty("traveler", "-1").toInt())
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
        runBlocking { activity.prefetch.join() }
        activity.cacheDir.walk().filter { it.isFile }.map { it.relativeTo(activity.cacheDir) }.sorted().forEach(::println)
    }
}
