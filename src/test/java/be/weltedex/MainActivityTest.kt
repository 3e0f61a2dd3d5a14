/*
 * Runs MainActivity under Robolectric against a MockWebServer bound to the port of the base_url
 * resource. It checks that the prefetch asks for the workspace, flights and map, saves the
 * document's file into the cache folder and fills the HTTP cache. Every response carries max-age
 * so OkHttp may store it.
 */
package be.weltedex

import android.content.Intent
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        Glide.tearDown()
        server.dispatcher = object : Dispatcher() {
            // Unlisted paths answer {} so any other request still parses as JSON. The document's
            // fullPath points back at this server, so its download hits the visa.txt case.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Cache-Control", "max-age=60")
                .setBody(when (request.requestUrl!!.encodedPath) {
                    "/excursions/5/workspace" -> """{"homeScreenSettings":{"docs":{},"flight":{}}}"""
                    "/documents" -> """{"data":[{"id":1,"files":[{"fullPath":"${server.url("/files/visa.txt")}"}]}],"lastPage":1}"""
                    "/excursions/5/flights" -> """{"data":[],"lastPage":1}"""
                    "/files/visa.txt" -> "visa"
                    else -> "{}"
                })
        }
        // The app talks to the server its base_url setting names.
        server.start(app.getString(R.string.base_url).toHttpUrl().port)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun launcherPrefetchesTheExcursionOfItsIntent() {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("excursionId", 5).putExtra("workspaceId", 7).putExtra("travelerId", 3)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
        // join waits for the whole prefetch, so requestCount is read only after every request has
        // been made.
        runBlocking { activity.prefetch.join() }

        // takeRequest runs exactly requestCount times, so it never blocks waiting for a request
        // that will not come.
        val asked = List(server.requestCount) { server.takeRequest().path }
        assertEquals("/excursions/5/workspace", asked.first())
        assertTrue("/excursions/5/flights?traveler=3&excursion=5&ads=true" in asked)
        assertTrue("/workspaces/7/map?excursion=5" in asked)
        assertEquals("visa", File(app.cacheDir, "visa.txt").readText())
        // More than one entry is expected because OkHttp's cache folder keeps a journal besides
        // the stored responses.
        assertTrue(File(app.cacheDir, "http_cache").list()!!.size > 1)
    }
}
