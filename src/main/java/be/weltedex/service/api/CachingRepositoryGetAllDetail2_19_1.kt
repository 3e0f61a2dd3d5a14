package be.weltedex.service.api

import kotlinx.coroutines.flow.collect

// Starts the download of a single file and waits until its flow has completed.
internal suspend fun downloadDetailFile(repository: CachingRepository, url: String) {
    // Emitted values are discarded; this only suspends until the flow finishes or throws.
    repository.downloadFile(url = url).collect()
}
