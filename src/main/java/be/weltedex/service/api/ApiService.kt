/*
 * Declares the Retrofit endpoints, relative to the client's base URL, that the repository calls:
 * the excursion's workspace, paged lists and single entries of a section, the excursion's flights,
 * the workspace map and a streamed download of any URL. Each call suspends and returns a Response,
 * so callers check the status rather than catch HTTP errors.
 */
package be.weltedex.service.api

import be.weltedex.service.model.SectionItem
import be.weltedex.service.model.WorkspaceDetail
import be.weltedex.service.model.base.DataResponsePaging
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {
    @GET("excursions/{id}/workspace")
    suspend fun workspaceDetail(@Path("id") excursionId: Int): Response<WorkspaceDetail>

    /** One page of a section: accommodations, destinations, members, places, schemes, ... */
    @GET("{section}")
    suspend fun sectionList(
        @Path("section") section: String,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Response<DataResponsePaging<SectionItem>>

    @GET("{section}/{id}")
    suspend fun sectionItem(
        @Path("section") section: String,
        @Path("id") id: Int,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Response<SectionItem>

    @GET("excursions/{id}/flights")
    suspend fun flights(
        @Path("id") excursionId: Int,
        @Query("traveler") travelerId: Int?,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Response<DataResponsePaging<SectionItem>>

    @GET("workspaces/{id}/map")
    suspend fun globalMap(@Path("id") workspaceId: Int, @Query("excursion") excursionId: Int): Response<Any>

    @Streaming
    @GET
    suspend fun download(@Url url: String): Response<ResponseBody>
}
