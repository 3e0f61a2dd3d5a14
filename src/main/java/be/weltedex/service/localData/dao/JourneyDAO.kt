package be.weltedex.service.localData.dao

/** The app's local journey store. The repositories take it, but nothing here reads or writes it yet. */
class JourneyDAO
