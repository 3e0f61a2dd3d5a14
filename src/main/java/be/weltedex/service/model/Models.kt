package be.weltedex.service.model

class WorkspaceDetail(val homeScreenSettings: HomeScreenSettings?)

/** The settings of each section the excursion's home screen shows; an absent section is null. */
class HomeScreenSettings(
    val accommodation: Any?,
    val destination: Any?,
    val members: Any?,
    val places: Any?,
    val scheme: Any?,
    val travel: Any?,
    val organisation: Any?,
    val docs: Any?,
    val contacts: Any?,
    val ship: Any?,
    val flight: Any?
)

class FileItem(val fullPath: String)

/** An entry of any section, with what the prefetch reads of it. */
class SectionItem(
    val id: Int,
    val allImagePathLst: List<String>,
    val files: List<FileItem>?,
    val photo: String,
    val logo: String?,
    val children: List<SectionItem>
)
