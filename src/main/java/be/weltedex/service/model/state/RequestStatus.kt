package be.weltedex.service.model.state

enum class RequestStatus { SUCCESS, ERROR }

/** The outcome of one API call: data is null unless status is SUCCESS. */
class Resource<out T>(val status: RequestStatus, val data: T?)
