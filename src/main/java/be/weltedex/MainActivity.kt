/*
 * Builds an OkHttp client with a disk cache, a Retrofit ApiService on the base_url resource and a
 * CachingRepository. It then starts getAllDetail on the IO dispatcher with the excursion,
 * workspace and traveler ids from the launching Intent. The Job is kept in prefetch so that
 * callers such as the tests can join it.
 */
package be.weltedex

import android.app.Activity
import android.os.Bundle
import be.weltedex.service.api.ApiService
import be.weltedex.service.api.CachingRepository
import be.weltedex.service.localData.dao.JourneyDAO
import com.blankj.utilcode.util.Utils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Prefetches the excursion named in the Intent (excursionId, workspaceId, travelerId) for offline use. */
class MainActivity : Activity() {

    /**
     * Set in onCreate; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefetch: Job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // utilcode (PathUtils, FileUtils) needs the app.
        Utils.init(application)
        val client = OkHttpClient.Builder()
            .cache(Cache(File(cacheDir, "http_cache"), 50L * 1024 * 1024))
            .build()
        val apiService = Retrofit.Builder()
            .baseUrl(getString(R.string.base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        val repository = CachingRepository(apiService, applicationContext, JourneyDAO())
        prefetch = CoroutineScope(Dispatchers.IO).launch {
            // A missing excursionId becomes 0 and a missing workspaceId becomes -1. A missing
            // travelerId also reads as -1, and takeIf turns that into null, so no traveler is
            // passed.
            repository.getAllDetail(
                intent.getIntExtra("excursionId", 0),
                intent.getIntExtra("workspaceId", -1),
                intent.getIntExtra("travelerId", -1).takeIf { it != -1 }
            )
        }
    }
}
