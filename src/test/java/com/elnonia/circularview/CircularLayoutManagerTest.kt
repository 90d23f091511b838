/*
 * Tests a circular RecyclerView layout manager under Robolectric by declaring it through
 * attributes, laying out a fixed list and checking where children land and how they tilt. Each
 * test builds a fresh list through list(). Every expected offset across the list is built from
 * arc() plus the item margin. Setters change nothing visible until relayout() runs again, and the
 * last test calls the GravityResolver helpers directly.
 */
package com.elnonia.circularview

import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.gravity.GravityResolver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class CircularLayoutManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    // A RecyclerView declared with the manager and these attributes, holding 20 items of 100 x 100
    // with start and top margins of 10, laid out at 1220 x 1220: item 5 is centred on the middle
    // (610), item 3 at 220 before it.
    private fun list(vararg attrs: Pair<Int, String>): RecyclerView {
        // Setting layoutManager to the class name makes RecyclerView construct the manager from
        // this attribute set, so the remaining attributes reach its constructor.
        val set = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.layoutManager, CircularLayoutManager::class.java.name)
        attrs.forEach { set.addAttribute(it.first, it.second) }
        return RecyclerView(context, set.build()).apply {
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 20
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(context).apply {
                        // The 10 margin makes each item take 110 along the list, so centres sit
                        // 110 apart: item 3 is 2 × 110 before item 5, and item 0 is 550 before it.
                        layoutParams = RecyclerView.LayoutParams(100, 100).apply { marginStart = 10; topMargin = 10 }
                    }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
            // Children must be laid out before item() looks them up.
            relayout()
        }
    }

    private fun RecyclerView.relayout() {
        val size = MeasureSpec.makeMeasureSpec(1220, MeasureSpec.EXACTLY)
        measure(size, size)
        layout(0, 0, 1220, 1220)
    }

    /**
     * The !! throws for any position that was not laid out, so every checked position must fit in
     * the 1220 window.
     */
    private fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private val RecyclerView.manager get() = layoutManager as CircularLayoutManager

    // The arc's offset for a child centred d from the middle: sqrt(r² - d²) - r + peek
    private fun arc(radius: Int, peek: Int, d: Int) = (sqrt(radius * radius - d * d.toDouble()) - radius + peek).toInt()

    private val shape = arrayOf(R.attr.radius to "440", R.attr.peekDistance to "100")

    @Test
    fun declaredInALayoutReadsItsAttributes() {
        val list = list(R.attr.orientation to "horizontal", R.attr.gravity to "end", *shape, R.attr.isRotating to "true")
        assertEquals(RecyclerView.HORIZONTAL, list.manager.orientation)
        // With end gravity the centred item is offset by the peek alone (arc at d 0 is 100),
        // measured from the far edge: 1220 - 100 - 100 size - 10 margin = 1010.
        assertEquals(1220 - 100 - 100 - 10, list.item(5).top)
        assertEquals(-30f, list.item(3).rotation, 0.01f)
    }

    @Test
    fun verticalArcBendsFromStartByDefaultAndMirrorsForEnd() {
        val list = list()
        assertEquals(RecyclerView.VERTICAL, list.manager.orientation)
        // These two checks show the defaults: a centred child sits at the peek of 500, and item 0
        // at 550 matches a radius of 2000.
        assertEquals(500 + 10, list.item(5).left)
        assertEquals(arc(2000, 500, -550) + 10, list.item(0).left)
        assertEquals(0f, list.item(0).rotation)

        val end = list(R.attr.gravity to "end", *shape)
        assertEquals(1220 - 100 - 100 - 10, end.item(5).left)
        assertEquals(1220 - arc(440, 100, -220) - 100 - 10, end.item(3).left)
    }

    @Test
    fun horizontalArcBendsFromTopOrBottom() {
        val start = list(R.attr.orientation to "horizontal", *shape)
        // arc(440, 100, -220) is sqrt(145200) ≈ 381.05 - 440 + 100 ≈ 41, so the top is 51.
        assertEquals(arc(440, 100, -220) + 10, start.item(3).top)

        val end = list(R.attr.orientation to "horizontal", R.attr.gravity to "end", *shape)
        assertEquals(1220 - arc(440, 100, -220) - 100 - 10, end.item(3).top)
    }

    @Test
    fun scrollingBendsTheChildrenAgain() {
        // a scroll of 150 puts item 5 150 before the middle
        val column = list(*shape)
        column.scrollBy(0, 150)
        // arc(440, 100, -150) ≈ 413.6 - 440 + 100 ≈ 73, so the left is 83.
        assertEquals(arc(440, 100, -150) + 10, column.item(5).left)

        val row = list(R.attr.orientation to "horizontal", *shape)
        row.scrollBy(150, 0)
        assertEquals(arc(440, 100, -150) + 10, row.item(5).top)
    }

    @Test
    fun rotatingTiltsByTheArcAngleSignedBySideAndGravity() {
        // item 3 lies before the middle, item 7 as far after it, item 0 beyond the radius (90°)
        mapOf(("vertical" to "start") to -30f, ("vertical" to "end") to 30f,
            ("horizontal" to "start") to 30f, ("horizontal" to "end") to -30f).forEach { (shapeOf, tilt) ->
            val list = list(R.attr.orientation to shapeOf.first, R.attr.gravity to shapeOf.second, *shape, R.attr.isRotating to "true")
            // 220 out of a 440 radius gives asin(0.5) = 30°, and item 7 lies 220 after the middle,
            // so its tilt has the opposite sign.
            assertEquals(tilt, list.item(3).rotation, 0.01f)
            assertEquals(-tilt, list.item(7).rotation, 0.01f)
            assertEquals(3 * tilt, list.item(0).rotation, 0.01f)
        }
    }

    @Test
    fun settersReshapeTheList() {
        val list = list()
        list.manager.setRadius(440)
        list.manager.setPeekDistance(100)
        list.manager.setGravity(Gravity.END)
        list.manager.setRotating(true)
        // Without this relayout the setter values would not show in the children's positions.
        list.relayout()
        // The end gravity set here gives 1220 - 41 - 100 - 10 = 1069, the same as through
        // attributes.
        assertEquals(1220 - arc(440, 100, -220) - 100 - 10, list.item(3).left)
        assertEquals(30f, list.item(3).rotation, 0.01f)
    }

    @Test
    fun radiusAndPeekDistanceAreClamped() {
        val list = list()
        list.manager.setRadius(-100)
        list.relayout()
        // The centred child keeps the default peek of 500; taking -100 as the radius would give
        // 100 + 100 + 500 = 700.
        assertEquals(500 + 10, list.item(5).left)

        list.manager.setRadius(400)
        list.manager.setPeekDistance(1000)
        list.relayout()
        // A peek of 1000 with a radius of 400 places the centred child at 400.
        assertEquals(400 + 10, list.item(5).left)

        list.manager.setPeekDistance(-5)
        list.relayout()
        // A negative peek places the centred child at 0, leaving only the margin.
        assertEquals(10, list.item(5).left)
    }

    @Test
    fun gravityResolverHelpers() {
        assertEquals(Gravity.END, GravityResolver.resolveAbsoluteGravity(View.LAYOUT_DIRECTION_RTL))
        assertEquals(Gravity.START, GravityResolver.resolveAbsoluteGravity(View.LAYOUT_DIRECTION_LTR))
        // Only RTL gives END; both LTR and INHERIT give START.
        assertEquals(Gravity.START, GravityResolver.resolveAbsoluteGravity(View.LAYOUT_DIRECTION_INHERIT))
        assertEquals(1, GravityResolver.booleanToInt(-1))
        assertEquals(0, GravityResolver.booleanToInt(0))
    }
}
