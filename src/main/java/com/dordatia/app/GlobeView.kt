/*
 * Draws a globe icon as stroked outlines: a circle, an equator, a narrow vertical oval and two
 * flattened arcs. The paint and rectangles are created once and reset on each draw.
 */
package com.dordatia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Εικονίδιο υδρογείου 🌐 σχεδιασμένο με γραμμές στο χρώμα globeColor.
 */
class GlobeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val globeColor: Int = Color.RED  // Προεπιλογή: κόκκινο
) : View(context, attrs, defStyleAttr) {
    private val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = globeColor; style = Paint.Style.STROKE
        // Stroke is 2.5 dp; at density 2 that is 5 px.
        strokeWidth = 2.5f * resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND
    }
    private val ovalV = RectF(); private val arcTop = RectF(); private val arcBottom = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        val cx = w / 2f; val cy = h / 2f
        // Subtracting the stroke width keeps the outline inside the view; a 100×80 view with a 5
        // px stroke gives r = 35.
        val r = Math.min(w, h) / 2f - paintStroke.strokeWidth
        
        canvas.drawCircle(cx, cy, r, paintStroke)
        val left = cx - r; val right = cx + r
        // Ισημερινός
        canvas.drawLine(left, cy, right, cy, paintStroke)
        
        ovalV.set(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r)
        canvas.drawOval(ovalV, paintStroke)
        
        // Παράλληλοι ως τόξα πάνω και κάτω από τον ισημερινό
        arcTop.set(left, cy - r * 0.45f, right, cy + r * 0.45f)
        // Angles run clockwise from three o'clock, so 200° to 340° is the upper curve.
        canvas.drawArc(arcTop, 200f, 140f, false, paintStroke)
        arcBottom.set(left, cy - r * 0.45f, right, cy + r * 0.45f)
        // 20° to 160° is the lower curve of the same ellipse.
        canvas.drawArc(arcBottom, 20f, 140f, false, paintStroke)
    }
}
