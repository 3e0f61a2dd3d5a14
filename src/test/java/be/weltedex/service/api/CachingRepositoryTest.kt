/*
 * Drives CachingRepository against a MockWebServer whose dispatcher fakes every endpoint, then
 * checks what was requested and what landed in the cache folder. respond builds each answer from
 * the path alone. The workspace lists every home-screen section, list routes return one generated
 * item per page, single-item routes echo their id, and /files/ serves a PNG or a text holding the
 * path. homeScreenCode makes the workspace call fail, and missingFiles makes named files answer
 * 404. setUp gives each test a fresh server and repository.
 */
package be.weltedex.service.api

import android.graphics.Bitmap
import be.weltedex.service.localData.dao.JourneyDAO
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.LruResourceCache
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class CachingRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * A 4×4 PNG encoded once and reused. Responses send a clone, and
     * downloadImageSavesItsBytesInTheCacheFolder compares the saved file's length with this
     * buffer's size.
     */
    private val png = Buffer().apply {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
    }
    private var homeScreenCode = 200
    private val missingFiles = mutableSetOf<String>()
    private lateinit var repository: CachingRepository

    private val sections = listOf("accommodation", "destination", "members", "places", "scheme", "travel",
        "organisation", "docs", "contacts", "ship", "flight")

    // Every list page holds one item, whose id is the page number; /documents has two pages.
    private fun item(path: String, id: String): String {
        // For path /excursions/5/flights and id 1 the name is excursions-5-flights-1, giving
        // /files/excursions-5-flights-1.png and .pdf. The child entry repeats the same file URL.
        val name = path.trim('/').replace('/', '-') + "-$id"
        val image = server.url("/files/$name.png")
        val file = """{"fullPath":"${server.url("/files/$name.pdf")}"}"""
        return """{"id":$id,"allImagePathLst":["$image"],"files":[$file],"photo":"$image","logo":"$image",
            "children":[{"files":[$file]}]}"""
    }

    private fun respond(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val segments = url.pathSegments
        val body = when {
            // A non-200 homeScreenCode returns the bare status with no body, and the early return
            // skips the shared setBody below.
            path == "/excursions/5/workspace" -> if (homeScreenCode != 200) return MockResponse().setResponseCode(homeScreenCode)
                else """{"homeScreenSettings":{${sections.joinToString(",") { "\"$it\":{}" }}}}"""
            // segments[1] is the file name, such as documents-1.pdf. PNG paths get the image, and
            // other files get their own path as text, which the tests read back from the saved
            // copy.
            path.startsWith("/files/") -> return if (segments[1] in missingFiles) MockResponse().setResponseCode(404)
                else MockResponse().setBody(if (path.endsWith(".png")) png.clone() else Buffer().writeUtf8(path))
            // Two segments with a numeric second one, such as /accommodations/1, form a
            // single-item request. /excursions/5/workspace has three segments and is matched by
            // the first case anyway.
            segments.size == 2 && segments[1].toIntOrNull() != null -> item(segments[0], segments[1])
            else -> """{"data":[${item(path, url.queryParameter("page") ?: "1")}],"lastPage":${if (path == "/documents") 2 else 1}}"""
        }
        return MockResponse().setBody(body)
    }

    @Before
    fun setUp() {
        Glide.tearDown()
        Utils.init(app)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        server.start()
        val apiService = Retrofit.Builder().baseUrl(server.url("/"))
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        repository = CachingRepository(apiService, app, JourneyDAO())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Drains exactly the recorded requests in arrival order, so takeRequest never blocks.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest().requestUrl!! }

    private fun cached(name: String) = File(app.cacheDir, name)

    @Test
    fun getAllDetailPrefetchesEverySectionWithItsImagesAndFiles() {
        val memoryCache = LruResourceCache(1L shl 20)
        // Glide gets a known 1 MiB memory cache (1 shl 20 bytes) so the test can inspect what it
        // holds after the prefetch.
        Glide.init(app, GlideBuilder().setMemoryCache(memoryCache))
        runBlocking { repository.getAllDetail(5, 7, 3) }

        val urls = requests()
        assertEquals("/excursions/5/workspace", urls.first().encodedPath)
        // Rebuilds path plus query as sent, so matches depend on parameter order, as in
        // excursion=5&ads=true.
        val asked = urls.map { it.encodedPath + (it.query?.let { "?$it" } ?: "") }
        for (path in listOf("/accommodations", "/destinations", "/members", "/places", "/schemes", "/travels",
            "/organisations", "/documents", "/contacts", "/ships")) {
            assertTrue(path, "$path?excursion=5&ads=true" in asked)
        }
        for (path in listOf("/accommodations/1", "/destinations/1", "/places/1?ads=true", "/organisations/1",
            "/ships/1", "/documents?excursion=5&ads=true&page=2", "/workspaces/7/map?excursion=5",
            "/excursions/5/flights?traveler=3&excursion=5&ads=true",
            "/members?excursion=5&ads=true&limit=15&page=1&sortedBy=asc&orderBy=name")) {
            assertTrue(path, path in asked)
        }
        // Each distinct image is fetched once, by Glide, into its disk cache.
        val images = asked.filter { it.endsWith(".png") }
        // Equal only if no image URL was requested twice.
        assertEquals(images.distinct(), images)
        assertTrue("flight image", "/files/excursions-5-flights-1.png" in images)
        assertTrue(cached("image_manager_disk_cache").list()!!.isNotEmpty())
        // Glide no longer holds the decoded bitmaps as in use: they went back to its memory cache.
        assertTrue(memoryCache.currentSize > 0)
        // Each listed section's file is expected as <section>-1.pdf, holding the path it was
        // served from.
        for (file in listOf("accommodations-1", "destinations-1", "places-1", "schemes-1", "travels-1", "documents-1",
            "ships-1")) {
            assertEquals("/files/$file.pdf", cached("$file.pdf").readText())
        }
    }

    @Test
    fun failingHomeScreenAsksForNothingElse() {
        homeScreenCode = 500
        runBlocking { repository.getAllDetail(5, 7, 3) }
        assertEquals(listOf("/excursions/5/workspace"), requests().map { it.encodedPath })
    }

    @Test
    fun pagedListAndMissingFile() {
        // The first documents page's file answers 404 and must not be saved, while the second
        // page's file still is. Passing -1 and null for workspace and traveler means no map
        // request is expected.
        missingFiles += "documents-1.pdf"
        runBlocking { repository.getAllDetail(5, -1, null) }

        assertFalse(cached("documents-1.pdf").exists())
        assertEquals("/files/documents-2.pdf", cached("documents-2.pdf").readText())
        assertTrue(cached("travels-1.pdf").exists())
        assertFalse(requests().any { it.encodedPath.startsWith("/workspaces") })
    }

    @Test
    fun downloadImageSavesItsBytesInTheCacheFolder() {
        runBlocking { repository.downloadImage(server.url("/files/photo.png").toString()) }
        // The saved file's length must equal the PNG buffer's size, byte for byte in count.
        assertEquals(png.size, cached("photo.png").length())
    }

    @Test
    fun downloadFileReplacesAnOlderFileInParentFolder() {
        val parent = File(app.filesDir, "parent")
        File(parent, "docs").mkdirs()
        // The older text is longer than the new body, so a write that kept the old tail would fail
        // the equality check below.
        File(parent, "docs/guide.pdf").writeText("an older and longer version")
        runBlocking { repository.downloadFile(parent.path, "docs", server.url("/files/guide.pdf").toString()).collect() }
        assertEquals("/files/guide.pdf", File(parent, "docs/guide.pdf").readText())
    }
}
