package be.weltedex.utils.extensions

import com.blankj.utilcode.util.SizeUtils

/** dp to px at the display's density. */
fun Int.dp2px(): Int = SizeUtils.dp2px(toFloat())
