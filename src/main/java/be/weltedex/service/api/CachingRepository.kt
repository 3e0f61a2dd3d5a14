/*
 * Prefetches an excursion's content so that it is already cached when it is needed later.
 * getAllDetail reads the workspace's home screen settings and then, one section after another,
 * runs each enabled section's list and detail requests. Each section reports image URLs and file
 * paths through addAll callbacks into two lists shared across the whole run. After every section
 * has finished, the images are pulled through Glide's disk cache and the files are downloaded
 * concurrently. Downloads go through downloadFile and saveToFile, which write a stream to disk,
 * under the internal app cache path unless a parent folder is given.
 */
package be.weltedex.service.api

import android.content.Context
import android.graphics.Bitmap
import be.weltedex.service.localData.dao.JourneyDAO
import be.weltedex.service.model.base.paging
import be.weltedex.service.model.state.RequestStatus
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Passes its constructor arguments straight to ApiRepository. Each request helper takes this
 * repository as its first argument, so an instance has to exist before any caching can run.
 */
class CachingRepository(
    apiService: ApiService,
    context: Context,
    journeyDAO: JourneyDAO
) : ApiRepository(
    apiService,
    context,
    journeyDAO
) {
    /**
     * Returns nothing: the result is whatever the called requests, Glide and the file writer leave
     * on disk. If the workspace request doesn't succeed, or it has no home screen settings, the
     * method returns before any section, global map, image or file is cached. travelerId is used
     * only by the flight section.
     */
    suspend fun getAllDetail(excursionId: Int, workspaceId: Int, travelerId: Int?) {
        // These base parameters go to every section. The excursion id is sent as a string and ads
        // as the string "true".
        val requestParams = linkedMapOf<String, Any>(
            "excursion" to excursionId.toString(),
            "ads" to "true"
        )

        withContext(Dispatchers.IO) {
            // Both lists hold nullable strings because cacheOrganisation reports logos as
            // List<String?>. The nulls are filtered out before anything is downloaded.
            val imageUrls = mutableListOf<String?>()
            val filesWithContentType = mutableListOf<String?>()

            // The async is awaited right away, so this request finishes before any section starts.
            // Only a SUCCESS status yields settings; any other status becomes null.
            val homeScreen = async {
                workSpaceDetailAsync(this@CachingRepository, excursionId)
            }.await().let {
                when (it.status) {
                    RequestStatus.SUCCESS -> it.data?.homeScreenSettings
                    else -> null
                }
            }
            homeScreen ?: return@withContext
            // Each section runs only when its setting in homeScreen is non-null, in the order
            // written below. Every helper runs to completion before the next one starts.
            homeScreen.accommodation?.let { accommodationResponse ->
                cachingAccommodation(
                    requestParams,
                    imageUrls::addAll,
                    filesWithContentType::addAll
                )
            }

            homeScreen.destination?.let { destinationResponse ->
                cachingDestination(
                    requestParams,
                    imageUrls::addAll,
                    filesWithContentType::addAll
                )
            }

            homeScreen.members?.let { memberSetting ->
                cacheMembers(requestParams, imageUrls::addAll)
                // Members are cached a second time with a copy of the base parameters that asks
                // for page 1, 15 per page, sorted ascending by name. Copying keeps limit, page and
                // the sort keys out of requestParams, which the later sections still use.
                cacheMembers(
                    LinkedHashMap(requestParams).apply {
                        put("limit", 15)
                        put("page", 1)
                        put("sortedBy", "asc")
                        put("orderBy", "name")
                    },
                    imageUrls::addAll
                )
            }

            homeScreen.places?.let { placeOfInterest ->
                cachePlacesOfInterest(
                    requestParams,
                    imageUrls::addAll,
                    filesWithContentType::addAll
                )
            }

            homeScreen.scheme?.let { schemeResponse ->
                cacheSchemes(requestParams, filesWithContentType::addAll)
            }

            homeScreen.travel?.let { travelResponse ->
                cacheTravel(requestParams, filesWithContentType::addAll)
            }

            homeScreen.organisation?.let { organisationResponse ->
                cacheOrganisation(
                    requestParams,
                    imageUrls::addAll
                )
            }

            homeScreen.docs?.let { documentsResponse ->
                cacheDocuments(requestParams, filesWithContentType::addAll)
            }

            homeScreen.contacts?.let { contactsResponse ->
                cacheContacts(requestParams, imageUrls::addAll)
            }

            homeScreen.ship?.let { shipResponse ->
                cacheShips(requestParams, imageUrls::addAll, filesWithContentType::addAll)
            }
            // Flights are the only section that also receives the excursion and traveler ids
            // alongside the shared parameters.
            homeScreen.flight?.let { flightResponse ->
                cacheFlights(excursionId, travelerId, requestParams, imageUrls::addAll)
            }
            // Global Map caching request
            if (workspaceId != -1) {
                // The global map request reports no images or files, so it adds nothing to either
                // list. A workspaceId of -1 skips it.
                cachingGlobalMapRequest(workspaceId, excursionId)
            }

            // caching images
            val distinct = imageUrls.filterNotNull().distinct()
            // Images are fetched one at a time. get() blocks this IO thread until Glide finishes,
            // and runCatching drops any failure so one bad URL doesn't stop the rest. The target is
            // then cleared, so Glide lets go of the decoded bitmap. Empty strings are skipped.
            distinct.forEach {
                if (it.isNotEmpty()) {
                    val futureTarget: FutureTarget<Bitmap> = Glide.with(context)
                        .asBitmap()
                        .load(it)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).priority(
                            Priority.HIGH))
                        .submit()

                    runCatching {
                        futureTarget.get()
                    }
                    Glide.with(context).clear(futureTarget)
                }
            }

            // caching files
            filesWithContentType.filterNotNull().distinct().map {
                // One downloadDetailFile call per distinct non-null path, all started before any is
                // awaited.
                async {
                    downloadDetailFile(this@CachingRepository, it)
                }
            }.also {
                // awaitAll throws the first failure among the downloads. runCatching discards that
                // exception at this point, and nothing is returned.
                runCatching {
                    it.awaitAll()
                }
            }
        }
    }

    /**
     * Moves to the IO dispatcher and hands every argument to cacheFlightsDetails. Image URLs reach
     * the shared list only through that function's use of the callback.
     */
    private suspend fun cacheFlights(
        excursionId: Int,
        travelerId: Int?,
        requestParams: LinkedHashMap<String, Any>,
        imageUrlsCallback: (List<String>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            cacheFlightsDetails(
                requestParams,
                this@CachingRepository,
                travelerId,
                excursionId,
                imageUrlsCallback
            )
        }
    }

    /**
     * Fetches the first ship page, builds the item list with paging and shipList, then requests
     * each item's details concurrently. Images come from both the list items and the detail
     * responses, and files come only from the details. If the first response has no data, nothing
     * is requested or reported.
     */
    private suspend fun cacheShips(
        requestParams: LinkedHashMap<String, Any>,
        imageUrlsCallback: (List<String>) -> Unit,
        filesCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingShip =
                async { shipDetailAsync(this@CachingRepository, requestParams) }
                    .await().data

            // paging receives both the first-page response and shipList, which is built from the
            // same parameters. The items it produces drive the detail requests and the image lists
            // below.
            val convertedResponse = dataResponsePagingShip?.let {
                paging(
                    it,
                    shipList(requestParams, this@CachingRepository)
                )
            }

            // One detail request is started per item, and all of them are awaited together. A
            // detail whose data is null adds empty lists below rather than stopping the rest.
            val response = convertedResponse?.map {
                async {
                    shipItemDetails(this@CachingRepository, it)
                }
            }?.awaitAll()

            //Caching all the images
            convertedResponse?.map { it.allImagePathLst }?.let {
                // Joins the per-item lists into one call of the callback. For example, items with
                // images [a, b] and [c] report [a, b, c].
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                imageUrlsCallback(mutableList)
            }

            // Detail images are reported in a separate callback call. A URL that appears both in
            // the list and in the detail is downloaded once, because getAllDetail takes the
            // distinct values.
            response?.map { it.data?.allImagePathLst ?: emptyList() }
                ?.let {
                    val mutableList = mutableListOf<String>()
                    it.forEach {
                        mutableList.addAll(it)
                    }
                    imageUrlsCallback(mutableList)
                }

            //Caching All Files
            response?.map { it.data?.files?.map { it.fullPath } ?: emptyList() }
                ?.let{
                    val mutableList = mutableListOf<String>()
                    it.forEach {
                        mutableList.addAll(it)
                    }
                    filesCallback(mutableList)
                }
        }
    }

    /**
     * Returns early when the first page has no data. Otherwise it reports one photo per contact
     * from the paged list, without any per-contact detail request.
     */
    private suspend fun cacheContacts(
        requestParams: LinkedHashMap<String, Any>,
        imageUrlsCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingContacts =
                async { contactsDetailAsync(this@CachingRepository, requestParams) }
                    .await().data
                    ?: return@withContext

            paging(
                dataResponsePagingContacts,
                contactList(requestParams, this@CachingRepository)
            )?.let {
                imageUrlsCallback(it.map {
                    it.photo
                })
            }
        }
    }

    /**
     * Returns early when there is no data. It then reports the fullPath of every file on every
     * paged document. For example, documents holding 2 files and no files report 2 paths.
     */
    private suspend fun cacheDocuments(
        requestParams: LinkedHashMap<String, Any>,
        filesCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingDocument = async {
                documentsDetailAsync(this@CachingRepository, requestParams)
            }.await()
                .data
                ?: return@withContext

            paging(
                dataResponsePagingDocument,
                documentList(requestParams, this@CachingRepository)
            )?.let {
                //Caching All Files
                it.map {
                    it.files?.map { it.fullPath } ?: emptyList()
                }.let {
                    filesCallback(it.flatten())
                }
            }
        }
    }

    /**
     * Requests details for every paged organisation concurrently and reports each detail's logo. A
     * detail with null data, or a missing logo, yields null, which is why this callback takes
     * List<String?>.
     */
    private suspend fun cacheOrganisation(
        requestParams: LinkedHashMap<String, Any>,
        imageUrlsCallback: (List<String?>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingOrganisation =
                async { organisationDetailAsync(this@CachingRepository, requestParams) }
                    .await()
                    .data

            val response = dataResponsePagingOrganisation?.let {
                paging(
                    it,
                    organisationList(requestParams, this@CachingRepository)
                )
            }?.map {
                async {
                    organisationItemDetails(this@CachingRepository, it)
                }
            }?.awaitAll()

            response?.map { it.data?.logo }?.let {
                imageUrlsCallback(it)
            }
        }
    }

    /**
     * Follows the same steps as cacheDocuments for travel: it returns early on missing data, then
     * flattens each item's file paths into one callback call.
     */
    private suspend fun cacheTravel(
        requestParams: LinkedHashMap<String, Any>,
        filesCallback: (List<String>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingTravel = async {
                travelDetailAsync(this@CachingRepository, requestParams)
            }.await()
                .data
                ?: return@withContext

            paging(
                dataResponsePagingTravel,
                travelList(requestParams, this@CachingRepository)
            )?.let {
                it.map {
                    it.files?.map { it.fullPath } ?: emptyList()
                }.let {
                    filesCallback(it.flatten())
                }
            }
        }
    }

    /**
     * Uses only the data list of the first response, without paging or detail requests. It reports
     * the files of every child of every scheme. For example, children with files [f1], [f2, f3]
     * and none report [f1, f2, f3].
     */
    private suspend fun cacheSchemes(
        requestParams: LinkedHashMap<String, Any>,
        filesCallback: (List<String>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val schemeDataResponsePaging =
                async { schemeDetailAsync(this@CachingRepository, requestParams) }
                    .await()
                    .data

            schemeDataResponsePaging?.data?.map {
                it.children.map {
                    it.files?.map { it.fullPath } ?: emptyList()
                }.flatten()
            }?.let {
                filesCallback(it.flatten())
            }
        }
    }

    /**
     * Requests the details for each paged place, sending only ads=true instead of the shared
     * parameters. The images and files reported here come from the list items, not from those
     * detail responses.
     */
    private suspend fun cachePlacesOfInterest(
        requestParams: LinkedHashMap<String, Any>,
        placeOfInterestImageUrlLstCallback: (List<String>) -> Unit,
        placeOfInterestFilesLstCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingPlacesOfInterest =
                async { placesDetailAsync(this@CachingRepository, requestParams) }
                    .await()
                    .data

            val convertedResponse = dataResponsePagingPlacesOfInterest?.let {
                paging(
                    it,
                    placeList(requestParams, this@CachingRepository)
                )
            }

            convertedResponse?.map {
                async {
                    placeItemDetails(
                        this@CachingRepository,
                        it,
                        linkedMapOf("ads" to "true")
                    )
                }
            }?.awaitAll()

            convertedResponse?.map { it.allImagePathLst }?.let {
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                placeOfInterestImageUrlLstCallback(mutableList)
            }

            convertedResponse?.map { it.files?.map { it.fullPath } ?: emptyList() }?.let {
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                placeOfInterestFilesLstCallback(mutableList)
            }
        }
    }

    /**
     * Moves to the IO dispatcher and hands off to cacheMembersDetails. How many pages are fetched
     * and which images are reported depend on the parameters it is given.
     */
    private suspend fun cacheMembers(
        requestParams: LinkedHashMap<String, Any>,
        imageUrlsCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            cacheMembersDetails(requestParams, this@CachingRepository, imageUrlsCallback)
        }
    }

    /**
     * Takes the same steps as cacheShips for destinations: first page, paging, concurrent detail
     * requests, then images from both stages and files from the details.
     */
    private suspend fun cachingDestination(
        requestParams: LinkedHashMap<String, Any>,
        destinationImageUrlLstCallback: (List<String>) -> Unit,
        destinationFilesLstCallback: (List<String>) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingDestination =
                async { destinationDetailAsync(this@CachingRepository, requestParams) }
                    .await()
                    .data

            val convertedResponse = dataResponsePagingDestination?.let {
                paging(
                    it,
                    destinationList(requestParams, this@CachingRepository)
                )
            }

            val response = convertedResponse?.map {
                async {
                    destinationItemDetails(this@CachingRepository, it)
                }
            }?.awaitAll()

            //Caching all the images
            convertedResponse?.map { it.allImagePathLst }?.let {
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                destinationImageUrlLstCallback(mutableList)
            }

            response?.map { it.data?.allImagePathLst ?: emptyList() }?.let {
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                destinationImageUrlLstCallback(mutableList)
            }

            //Caching All Files
            response?.map { it.data?.files?.map { it.fullPath } ?: emptyList() }
                ?.let {
                    val mutableList = mutableListOf<String>()
                    it.forEach {
                        mutableList.addAll(it)
                    }
                    destinationFilesLstCallback(mutableList)
                }
        }
    }

    /**
     * Takes the same steps as cacheShips for accommodations. The images of the list items and of
     * their details are reported in two separate callback calls.
     */
    private suspend fun cachingAccommodation(
        requestParams: LinkedHashMap<String, Any>,
        accommodationImageUrlLstCallback: (List<String>) -> Unit,
        accommodationFilesLstCallback: (List<String>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            val dataResponsePagingAccommodation =
                async { accommodationDetailAsync(this@CachingRepository, requestParams) }
                    .await().data

            val convertedResponse = dataResponsePagingAccommodation?.let {
                paging(
                    it,
                    accommodationList(requestParams, this@CachingRepository)
                )
            }

            val response = convertedResponse?.map {
                async {
                    accommodationItemDetails(this@CachingRepository, it)
                }
            }?.awaitAll()

            //Caching all the images
            convertedResponse?.map { it.allImagePathLst }?.let {
                val mutableList = mutableListOf<String>()
                it.forEach {
                    mutableList.addAll(it)
                }
                accommodationImageUrlLstCallback(mutableList)
            }

            response?.map { it.data?.allImagePathLst ?: emptyList() }
                ?.let {
                    val mutableList = mutableListOf<String>()
                    it.forEach {
                        mutableList.addAll(it)
                    }
                    accommodationImageUrlLstCallback(mutableList)
                }

            //Caching All Files
            response?.map { it.data?.files?.map { it.fullPath } ?: emptyList() }
                ?.let{
                    val mutableList = mutableListOf<String>()
                    it.forEach {
                        mutableList.addAll(it)
                    }
                    accommodationFilesLstCallback(mutableList)
                }
        }
    }

    /**
     * Wraps the global map request in safeApiResult on the IO dispatcher. Its result isn't kept
     * here.
     */
    private suspend fun cachingGlobalMapRequest(
        workspaceId: Int,
        excursionId: Int
    ) {
        withContext(Dispatchers.IO) {
            safeApiResult {
                globalMapRequest(
                    this@CachingRepository,
                    workspaceId,
                    excursionId
                )
            }
        }
    }

    /**
     * The flow is cold and emits no values: nothing is downloaded until a collector starts it, and
     * it completes once downloadFileTask returns. flowOn runs that work on the IO dispatcher.
     * downloadFileTask supplies the input stream and the file name, which saveToFile writes under
     * the given folders.
     */
    internal suspend fun downloadFile(
        parentFolderPath: String? = null,
        folderName: String? = null,
        url: String
    ): Flow<Unit> {
        return flow<Unit> {
            downloadFileTask(url) { input, fileName ->
                input.saveToFile(parentFolderPath, folderName, fileName)
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Runs downloadImageTask on the IO dispatcher. Its callback passes the URL it receives to
     * downloadFile as the url argument.
     */
    suspend fun downloadImage(url: String) {
        withContext(Dispatchers.IO) {
            downloadImageTask(url) {
                downloadFile(url = it)
            }
        }
    }

    private fun InputStream.saveToFile(parentFolderPath: String?, folderName: String?, fileName: String) {
        use { input ->
            // When no parent is given, the folder is placed under the app's internal cache
            // directory. Without a folder name the file goes into the parent folder itself.
            val file = File(parentFolderPath ?: PathUtils.getInternalAppCachePath(), folderName ?: "")
            // The target path is the parent directory, then the optional folder, then fileName.
            // For example, a folder "docs" and a file "a.pdf" with no parent resolve to the cache
            // path, then docs, then a.pdf.
            val outputFile = File(file, fileName)
            try {
                // Any existing file with the same name is replaced, so downloading the same name
                // again overwrites it instead of appending to it.
                FileUtils.createFileByDeleteOldFile(outputFile)
                FileOutputStream(outputFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read: Int = 0
                    // The also block stores each read count before it is compared with -1, which
                    // marks the end of the stream. Only that many bytes are written. For example,
                    // a 10000-byte stream with an 8192-byte buffer writes 8192 bytes and then
                    // 1808.
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            } catch (e: IOException) {
                // On an IOException the partly written file is deleted and the error logged. Other
                // exceptions propagate to the caller.
                outputFile.delete()
                LogUtils.e("couldn't save this file to internal storage", e)
            } finally {
                input.close()
            }
        }
    }
}

// Starts the download of a single file and waits until its flow has completed.
internal suspend fun downloadDetailFile(repository: CachingRepository, url: String) {
    // collect with no action just runs the flow to completion. This call suspends until the file
    // has been written, or until an IOException has been logged and the partial file deleted.
    repository.downloadFile(url = url).collect()
}
