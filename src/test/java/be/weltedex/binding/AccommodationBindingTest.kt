/*
 * Checks AccommodationBinding's view helpers on Robolectric views: the star count of a
 * ScaleRatingBar, the list and detail date-range texts with either end missing, and singular or
 * plural photo counts. Each TextView starts with a marker text, so a call that leaves it alone can
 * be detected.
 */
package be.weltedex.binding

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import be.weltedex.binding.AccommodationBinding.getFromAndToDateDetailBinding
import be.weltedex.binding.AccommodationBinding.totalPhotos
import com.willy.ratingbar.ScaleRatingBar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccommodationBindingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * GregorianCalendar months count from zero, so each month argument is one less than the month
     * shown in the expected strings.
     */
    private val start = GregorianCalendar(2026, 2, 5).time
    private val end = GregorianCalendar(2027, 0, 9).time

    private fun textView() = TextView(context).apply { text = "unchanged" }

    @Test
    fun ratingBarShowsTheGivenNumberOfStars() {
        val bar = ScaleRatingBar(context)
        AccommodationBinding.setScaleRatingStarsBinding(bar, 4)
        assertEquals(4, bar.childCount)
    }

    @Test
    fun listDateRange() {
        val view = textView()
        // The same view is reused, so each call must replace the previous text. A missing end
        // leaves only the other date, formatted the same way.
        AccommodationBinding.getFromAndToDateListBinding(view, start, end)
        assertEquals("05 Mar 2026 - 09 Jan 2027", view.text.toString())
        AccommodationBinding.getFromAndToDateListBinding(view, start, null)
        assertEquals("05 Mar 2026", view.text.toString())
        AccommodationBinding.getFromAndToDateListBinding(view, null, end)
        assertEquals("09 Jan 2027", view.text.toString())

        val untouched = textView()
        // With both dates null the list binding keeps the marker text instead of clearing it.
        AccommodationBinding.getFromAndToDateListBinding(untouched, null, null)
        assertEquals("unchanged", untouched.text.toString())
    }

    @Test
    fun detailDateRangeWithoutColours() {
        val view = textView()
        view.getFromAndToDateDetailBinding(start, end)
        assertEquals("05 Mar 2026 - 09 Jan 2027", view.text.toString())
        // The cast requires the detail binding to set a Spanned text, and that text must carry no
        // ForegroundColorSpan anywhere along its length.
        val spans = (view.text as Spanned).getSpans(0, view.text.length, ForegroundColorSpan::class.java)
        assertTrue(spans.isEmpty())
        view.getFromAndToDateDetailBinding(start, null)
        assertEquals("05 Mar 2026", view.text.toString())
        view.getFromAndToDateDetailBinding(null, end)
        assertEquals("09 Jan 2027", view.text.toString())
    }

    @Test
    fun photoCountPicksSingularOrPlural() {
        val view = textView()
        // Zero takes the singular, as one does, while three takes the plural.
        view.totalPhotos(0)
        assertEquals("0 photo", view.text.toString())
        view.totalPhotos(1)
        assertEquals("1 photo", view.text.toString())
        view.totalPhotos(3)
        assertEquals("3 photos", view.text.toString())
    }
}
