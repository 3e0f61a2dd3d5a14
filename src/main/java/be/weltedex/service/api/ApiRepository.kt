package be.weltedex.service.api

import android.content.Context
import be.weltedex.service.localData.dao.JourneyDAO
import be.weltedex.service.model.state.RequestStatus
import be.weltedex.service.model.state.Resource
import com.blankj.utilcode.util.LogUtils
import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import retrofit2.Response

open class ApiRepository(
    val apiService: ApiService,
    val context: Context,
    val journeyDAO: JourneyDAO
) {
    /** Runs one call; a failed call or an exception gives ERROR and no data instead of throwing. */
    suspend fun <T> safeApiResult(call: suspend () -> Response<T>): Resource<T> = try {
        val response = call()
        if (response.isSuccessful) Resource(RequestStatus.SUCCESS, response.body())
        else Resource(RequestStatus.ERROR, null)
    } catch (e: Exception) {
        LogUtils.e("API call failed", e)
        Resource(RequestStatus.ERROR, null)
    }

    /** Streams the file at url to save, with the file name the URL ends in; a file that can't be fetched is skipped. */
    suspend fun downloadFileTask(url: String, save: (InputStream, String) -> Unit) {
        val body = safeApiResult { apiService.download(url) }.data ?: return
        save(body.byteStream(), url.substringBefore('?').substringAfterLast('/'))
    }

    suspend fun downloadImageTask(url: String, download: suspend (String) -> Flow<Unit>) {
        download(url).collect()
    }
}
