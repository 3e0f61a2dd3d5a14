/*
 * Data binding adapters that turn accommodation data into a rating bar's star count and TextView
 * text. The two date adapters pick a two-date or single-date HTML format string, then replace its
 * 14px and 16px sizes with the dp2px values of 14 and 16 before HtmlCompat parses it. When both
 * dates are null they return without touching the view.
 */
package be.weltedex.binding

import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.databinding.BindingAdapter
import be.weltedex.R
import be.weltedex.utils.extensions.dp2px
import com.blankj.utilcode.util.TimeUtils
import com.willy.ratingbar.ScaleRatingBar
import java.util.Date

object AccommodationBinding {

    @BindingAdapter("setScaleRatingStars")
    @JvmStatic
    fun setScaleRatingStarsBinding(view: ScaleRatingBar, star: Int) {
        view.setNumStars(star)
    }

    @JvmStatic
    @BindingAdapter(value = ["getFromAndToDateListFromDate", "getFromAndToDateListToDate"])
    fun getFromAndToDateListBinding(view: TextView, startDate: Date?, endDate: Date?) {
        // With both dates null the view keeps whatever text it already had.
        if (startDate == null && endDate == null) return

        // The four-argument format is used only when both dates exist; otherwise `startDate ?:
        // endDate` picks whichever one is set, so an end-only range shows just the end date.
        val dateRange =
            if (startDate != null && endDate != null) view.context.resources.getString(R.string.accommodation_format_from_to_date_list,
                TimeUtils.date2String(startDate, "dd MMM"),
                TimeUtils.date2String(startDate, "yyyy"),
                TimeUtils.date2String(endDate, "dd MMM"),
                TimeUtils.date2String(endDate, "yyyy"))
            else view.context.resources.getString(R.string.accommodation_format_from_to_date_single_list,
                TimeUtils.date2String(startDate ?: endDate, "dd MMM"),
                TimeUtils.date2String(startDate ?: endDate, "yyyy"))

        // Only the literal substrings 14px and 16px are rescaled; any other size in the resource
        // stays as written.
        view.text = HtmlCompat.fromHtml(dateRange.replace("14px", 14.dp2px().toString() + "px").replace("16px", 16.dp2px().toString() + "px"), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    @JvmStatic
    @BindingAdapter(value = ["getFromAndToDateDetailFromDate", "getFromAndToDateDetailToDate"])
    fun TextView.getFromAndToDateDetailBinding(startDate: Date?, endDate: Date?) {
        if (startDate == null && endDate == null) return

        val dateRange = if (startDate == null || endDate == null) context.resources.getString(R.string.accommodation_format_from_to_date_single_detail,
            TimeUtils.date2String(startDate ?: endDate, "dd MMM"),
            TimeUtils.date2String(startDate ?: endDate, "yyyy")) else context.resources.getString(R.string.accommodation_format_from_to_date_detail,
            TimeUtils.date2String(startDate, "dd MMM"),
            TimeUtils.date2String(startDate, "yyyy"),
            TimeUtils.date2String(endDate, "dd MMM"),
            TimeUtils.date2String(endDate, "yyyy"))


        // When the TemplateColorSpecial array lists this package name, the two inline colors (with
        // their semicolons) are removed, so the TextView's own text color applies.
        val remove: Boolean = context.resources.getStringArray(R.array.TemplateColorSpecial).contains("be.weltedex.mistervalencia")
        var value: String = dateRange.replace("14px", 14.dp2px().toString() + "px").replace("16px", 16.dp2px().toString() + "px")
        if (remove) value = value.replace("color:#999DA4;", "").replace("color:#1C2434;", "")
        text = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    @JvmStatic
    @BindingAdapter(value = ["totalPhotos"])
    fun TextView.totalPhotos(photoCount: Int) {
        // Counts of 1 or less, including 0, use the singular format; 3 uses format_total_photos
        // with 3.
        text = if (photoCount > 1) context.getString(R.string.format_total_photos, photoCount) else context.getString(R.string.format_total_photo, photoCount)
    }
}
