package be.weltedex.service.api

import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.functions.Function1

/**
 * Exposes MutableList.addAll as a Unit-returning function, dropping its Boolean result; the
 * receiver must be a MutableList<String>.
 */
internal class CachingRepositoryGetAllDetail2_16(ref: Any) : AdaptedFunctionReference(1, ref, List::class.java, "addAll", "addAll(Ljava/util/Collection;)Z", 8),
    Function1<Collection<String>, Any?> {
    override fun invoke(p0: Collection<String>) {
        (this.receiver as MutableList<String>).addAll(p0)
    }
}
