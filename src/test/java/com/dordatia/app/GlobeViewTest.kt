/*
 * Checks GlobeView's painting through the Robolectric shadow canvas, which records each draw call
 * in order, so index 0 is the first circle, line, oval or arc drawn. The circle is the reference:
 * the other shapes are measured against its radius or the 100 by 60 bounds, and every paint must
 * carry the constructor's colour.
 */
package com.dordatia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobeViewTest {
    // 15. GlobeView
    @Test
    fun drawsGlobeInItsColourInsideItsBounds() {
        val globe = GlobeView(RuntimeEnvironment.getApplication(), globeColor = Color.BLUE)
        // Layout alone sets the 100 by 60 bounds, so the circle has to fit the shorter side.
        globe.layout(0, 0, 100, 60)
        val canvas = Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888))
        globe.draw(canvas)
        val drawn = shadowOf(canvas)
        val bounds = RectF(0f, 0f, 100f, 60f)
        val circle = drawn.getDrawnCircle(0)
        // The stroke straddles the outline, so with a stroke of 4 the circle's box must lie within
        // 2..98 across and 2..58 down.
        val half = circle.paint.strokeWidth / 2
        assertTrue(RectF(bounds).apply { inset(half, half) }.contains(
            RectF(circle.centerX - circle.radius, circle.centerY - circle.radius, circle.centerX + circle.radius, circle.centerY + circle.radius)))
        val equator = drawn.getDrawnLine(0)
        assertEquals(equator.startY, equator.stopY)
        assertEquals(equator.stopX - equator.startX, 2 * circle.radius)
        assertTrue(bounds.contains(drawn.getDrawnOval(0).oval))
        assertEquals(2, drawn.arcPaintHistoryCount)
        assertTrue(bounds.contains(drawn.getDrawnArc(0).oval) && bounds.contains(drawn.getDrawnArc(1).oval))
        // Parallels lie inside the outline, not on it
        assertTrue(drawn.getDrawnArc(0).oval.height() < 2 * circle.radius && drawn.getDrawnArc(1).oval.height() < 2 * circle.radius)
        val paints = listOf(circle.paint, equator.paint, drawn.getDrawnOval(0).paint, drawn.getDrawnArc(0).paint)
        assertTrue(paints.all { it.color == Color.BLUE })
    }
}
