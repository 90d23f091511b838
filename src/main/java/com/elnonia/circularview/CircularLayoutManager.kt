/*
 * Bends a `LinearLayoutManager`'s list onto a circular arc, with an optional tilt for each child.
 * The base class lays out and scrolls children in a straight line first. This class then shifts
 * each attached child across the scroll axis to sit on a circle whose center lies outside the
 * view, beyond the gravity edge. The center is worked out in `onLayoutChildren` and reused by both
 * scroll handlers. Each setter clamps its value and requests a new layout.
 */
package com.elnonia.circularview

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import androidx.annotation.Dimension
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.view.attrs.booleanToInt
import lib.view.attrs.resolveAbsoluteGravity
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class CircularLayoutManager(
    context: Context,
    attr: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int) :
    LinearLayoutManager(context, attr, defStyleAttr, defStyleRes) {

    /**
     * Clamped to zero or more; the square root and the tilt below both depend on it.
     */
    @Dimension private var radius: Int = 0
    private var gravity: Int = Gravity.START
    /**
     * Kept within 0..radius; it is how far the circle's edge reaches into the view from the
     * gravity side.
     */
    @Dimension private var peekDistance: Int = 0
    private var rotating: Boolean = false
    /**
     * Shared between layout and scrolling. It stays at (0, 0) until the first `onLayoutChildren`
     * sets it.
     */
    private var center: Point

    init {
        val array = context.obtainStyledAttributes(attr, R.styleable.RecyclerView, defStyleAttr, defStyleRes)
        orientation = array.booleanToInt(R.styleable.RecyclerView_orientation)
        setGravity(array.resolveAbsoluteGravity(R.styleable.RecyclerView_gravity))
        // The radius must be set before the peek distance, because `setPeekDistance` clamps
        // against the current radius.
        setRadius(array.getInt(R.styleable.RecyclerView_radius, 2000))
        setPeekDistance(array.getInt(R.styleable.RecyclerView_peekDistance, 500))
        setRotating(array.getBoolean(R.styleable.RecyclerView_isRotating, false))
        center = Point()

        array.recycle()
    }

    fun setRadius(@Dimension radius: Int) {
        this.radius = max(radius, 0)
        requestLayout()
    }

    fun setPeekDistance(@Dimension peekDistance: Int) {
        // With a radius of 2000, a peek of 2500 becomes 2000 and a peek of -10 becomes 0.
        this.peekDistance = min(max(peekDistance, 0), radius)
        requestLayout()
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
        requestLayout()
    }

    fun setRotating(isRotating: Boolean) {
        this.rotating = isRotating
        requestLayout()
    }

    /**
     * The base class moves children only along the axis, so each scroll re-bends them onto the
     * arc. It returns the distance the base class consumed.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val result = super.scrollVerticallyBy(dy, recycler, state)
        layoutVertically(gravity, radius, center, peekDistance)
        return result
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val result = super.scrollHorizontallyBy(dx, recycler, state)
        layoutHorizontally(gravity, radius, center, peekDistance)
        return result
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)

        // For START, with a radius of 2000, a peek of 500 and a horizontal list, the center is at
        // y = -1500, so the circle's lowest point sits 500 px inside the top edge. Any other
        // gravity mirrors this past the far edge.
        val sign = if (gravity == Gravity.START) -1 else 1
        val shift = if (gravity == Gravity.START) 0 else 1

        val (x, y) = when(orientation) {
            RecyclerView.HORIZONTAL -> Pair(width / 2, shift * height + sign * abs(radius - peekDistance))
            RecyclerView.VERTICAL -> Pair(shift * width + sign * abs(radius - peekDistance), height / 2)
            else -> Pair(shift * width + sign * abs(radius - peekDistance), height / 2)
        }

        center.set(x, y)

        when (orientation) {
            RecyclerView.VERTICAL -> layoutVertically(gravity, radius, center, peekDistance)
            RecyclerView.HORIZONTAL -> layoutHorizontally(gravity, radius, center, peekDistance)
        }
    }

    fun layoutVertically(gravity: Int, @Dimension radius: Int, center: Point, peek: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            val params: RecyclerView.LayoutParams = child!!.layoutParams as RecyclerView.LayoutParams

            val childCenterY = child.y + child.height / 2.0
            // Horizontal offset of the child's center on the circle, shifted by the peek distance
            val h = sqrt(radius.toDouble() * radius.toDouble() - (center.y - childCenterY).pow(2)) - radius


            var left = (h + peek).toInt()
            // For other gravities the same distance is measured from the right edge, which mirrors
            // the arc.
            left = if (gravity == Gravity.START) left + getStartMargin(params) else width - left - child.width - getStartMargin(params)

            child.layout(left, child.top, left + child.width, child.bottom)

            if (!rotating) {
                child.rotation = 0f
            } else {
                // Below the center on the START side the tilt is positive; END and the upper half
                // flip the sign.
                val sign = if (child.y + child.height / 2 > center.y)
                    if (gravity == Gravity.END) -1f else 1f
                else
                    if (gravity == Gravity.END) 1f else -1f
                // Tilt equals the arc angle at the child's offset, signed by which side of center
                // it is on; a child beyond the radius stands at 90 degrees.
                child.rotation =  (sign * Math.toDegrees(asin(
                    min(abs((child.y + child.height / 2f - center.y).toDouble()) / radius, 1.0)
                ))).toFloat()
            }
        }
    }

    fun layoutHorizontally(gravity: Int, @Dimension radius: Int, center: Point, peek: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            val params: RecyclerView.LayoutParams = child!!.layoutParams as RecyclerView.LayoutParams

            val childCenterX = child.x + child.width / 2.0
            // Vertical offset of the child's center on the circle, shifted by the peek distance
            val h = (sqrt(radius.toDouble() * radius.toDouble() - (center.x - childCenterX).pow(2)) - radius + peek).toInt()

            // `h` already includes the peek here. A START child's top edge is placed at `h` plus
            // the start margin, and other gravities measure the same distance from the bottom.
            val top = if (gravity == Gravity.START) (h + getStartMargin(params)) else height - h - child.height - getStartMargin(params)

            child.layout(child.left, top, child.right, child.height + top)

            if (!rotating) {
                child.rotation = 0f
            } else {
                val sign = if (child.x + child.width / 2 > center.x)
                    if (gravity == Gravity.END) 1f else -1f
                else
                    if (gravity == Gravity.END) -1f else 1f
                // The tilt is asin(offset / radius). An offset of 1000 at radius 2000 gives 30
                // degrees, and offsets past the radius are capped at 90.
                child.rotation = (sign * Math.toDegrees(asin(
                    min(abs((child.x + child.width / 2f - center.x).toDouble()) / radius, 1.0)
                ))).toFloat()
            }
        }
    }

    /**
     * From API 17 the relative start margin is used, so RTL layouts take the margin on the correct
     * side; older APIs fall back to the left margin.
     */
    fun getStartMargin(params: ViewGroup.MarginLayoutParams): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) params.marginStart else params.leftMargin
}
