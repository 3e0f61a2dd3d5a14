package be.weltedex.service.model.base

/** One page of a section's list. */
class DataResponsePaging<T>(val data: List<T>?, val lastPage: Int)

/** The items of every page: the first page's, then those of pages 2 to the last, fetched with pages(page). */
suspend fun <T> paging(firstPage: DataResponsePaging<T>, pages: suspend (Int) -> DataResponsePaging<T>?): List<T> {
    val items = firstPage.data.orEmpty().toMutableList()
    for (page in 2..firstPage.lastPage) pages(page)?.data?.let(items::addAll)
    return items
}
