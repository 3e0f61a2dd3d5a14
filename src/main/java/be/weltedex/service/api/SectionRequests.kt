/*
 * Wraps ApiService in per-section request helpers as extensions on ApiRepository, and most of them
 * go through safeApiResult, so failures arrive as ERROR resources rather than exceptions. Three
 * private builders share the work. firstPage fetches one list page with the given params. pages
 * returns a function that refetches the same list with a page number, shaped for paging(). item
 * fetches one entry by its id. The two cache functions fetch members or flights and hand their
 * image URLs to a callback, while globalMapRequest calls the API directly.
 */
package be.weltedex.service.api

import be.weltedex.service.model.SectionItem
import be.weltedex.service.model.base.DataResponsePaging

// The requests CachingRepository makes for each section of an excursion. Each sends the params
// it is given; the *List functions fetch page n of the same list for paging.

private suspend fun ApiRepository.firstPage(section: String, params: Map<String, Any>) =
    safeApiResult { apiService.sectionList(section, params) }

/**
 * The lambda captures section and params. For page 2, {excursion=5, ads=true} becomes
 * {excursion=5, ads=true, page=2}, and Map plus replaces any page key already in params.
 */
private fun ApiRepository.pages(section: String, params: Map<String, Any>): suspend (Int) -> DataResponsePaging<SectionItem>? =
    { page -> firstPage(section, params + ("page" to page)).data }

/**
 * The item's id is the path segment. params defaults to empty, and of the helpers here only
 * placeItemDetails passes its own.
 */
private suspend fun ApiRepository.item(section: String, item: SectionItem, params: Map<String, Any> = emptyMap()) =
    safeApiResult { apiService.sectionItem(section, item.id, params) }

suspend fun workSpaceDetailAsync(repository: ApiRepository, excursionId: Int) =
    repository.safeApiResult { repository.apiService.workspaceDetail(excursionId) }

suspend fun accommodationDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("accommodations", params)
fun accommodationList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("accommodations", params)
suspend fun accommodationItemDetails(repository: ApiRepository, item: SectionItem) = repository.item("accommodations", item)

suspend fun destinationDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("destinations", params)
fun destinationList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("destinations", params)
suspend fun destinationItemDetails(repository: ApiRepository, item: SectionItem) = repository.item("destinations", item)

suspend fun placesDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("places", params)
fun placeList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("places", params)
suspend fun placeItemDetails(repository: ApiRepository, item: SectionItem, params: Map<String, Any>) = repository.item("places", item, params)

suspend fun schemeDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("schemes", params)

suspend fun travelDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("travels", params)
fun travelList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("travels", params)

suspend fun organisationDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("organisations", params)
fun organisationList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("organisations", params)
suspend fun organisationItemDetails(repository: ApiRepository, item: SectionItem) = repository.item("organisations", item)

suspend fun documentsDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("documents", params)
fun documentList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("documents", params)

suspend fun contactsDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("contacts", params)
fun contactList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("contacts", params)

suspend fun shipDetailAsync(repository: ApiRepository, params: Map<String, Any>) = repository.firstPage("ships", params)
fun shipList(params: Map<String, Any>, repository: ApiRepository) = repository.pages("ships", params)
suspend fun shipItemDetails(repository: ApiRepository, item: SectionItem) = repository.item("ships", item)

/** Fetches the members and reports their photos. */
suspend fun cacheMembersDetails(params: Map<String, Any>, repository: ApiRepository, imageUrlsCallback: (List<String>) -> Unit) {
    // A failed call or a null data list skips the callback. Otherwise it gets one photo URL per
    // member, in list order and with duplicates kept.
    repository.firstPage("members", params).data?.data?.let { members -> imageUrlsCallback(members.map { it.photo }) }
}

/** Fetches the traveler's flights of the excursion and reports their images. */
suspend fun cacheFlightsDetails(
    params: Map<String, Any>,
    repository: ApiRepository,
    travelerId: Int?,
    excursionId: Int,
    imageUrlsCallback: (List<String>) -> Unit
) {
    // Calls flights directly because that route needs the excursion id in the path and the
    // traveler as a query. Every flight's allImagePathLst is flattened into one list for a single
    // callback.
    repository.safeApiResult { repository.apiService.flights(excursionId, travelerId, params) }
        .data?.data?.let { flights -> imageUrlsCallback(flights.flatMap { it.allImagePathLst }) }
}

/**
 * Bypasses safeApiResult, so an exception from the call reaches the caller and the raw Response
 * comes back unchecked.
 */
suspend fun globalMapRequest(repository: ApiRepository, workspaceId: Int, excursionId: Int) =
    repository.apiService.globalMap(workspaceId, excursionId)
