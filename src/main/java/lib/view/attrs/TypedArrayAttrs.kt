package lib.view.attrs

import android.content.res.TypedArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.gravity.GravityResolver

// Reads an orientation attribute (horizontal 0, vertical 1) as RecyclerView.HORIZONTAL or VERTICAL,
// vertical when absent.
fun TypedArray.booleanToInt(index: Int): Int =
    GravityResolver.booleanToInt(getInt(index, RecyclerView.VERTICAL))

// Reads a gravity attribute (start 0, end 1, the LTR and RTL layout directions) as Gravity.START or
// Gravity.END, start when absent.
fun TypedArray.resolveAbsoluteGravity(index: Int): Int =
    GravityResolver.resolveAbsoluteGravity(getInt(index, View.LAYOUT_DIRECTION_LTR))
