/*
 * Displays a bitmap scaled to fit and centred, with a crop rectangle over it that can be moved or
 * resized, and cuts the matching region out of the source pixels. setBitmap must run after layout,
 * because it builds the matrix, the displayed area shown and the initial crop from the view size.
 * Touch handling moves the whole frame or one corner and accepts a step only if the result stays
 * inside shown and is wider and taller than 80 px. croppedBitmap inverts the matrix to turn the
 * crop's view coordinates back into bitmap pixels.
 */
package ru.dalveza.componentid.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Вьюха: рисует картинку (вписанную по центру) и рамку обрезки.
 * Поддерживает перетаскивание рамки и перетаскивание углов. Результат отдаёт нарезанный Bitmap.
 */
class CropView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var bitmap: Bitmap? = null
    private val matrix = Matrix()      // исходные пиксели -> координаты вью
    private val shown = RectF() // рисуемая область bitmap во вью
    private val crop = RectF() // рамка обрезки во вью

    private val paintDim = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val paintBorder = Paint().apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val paintGrid = Paint().apply {
        color = Color.argb(120, 255, 255, 255); style = Paint.Style.STROKE; strokeWidth = 2f
    }

    fun setBitmap(bmp: Bitmap) {
        bitmap = bmp
        val vw = width.toFloat().coerceAtLeast(1f)
        val vh = height.toFloat().coerceAtLeast(1f)
        // Uniform fit scale: for a 1000x800 view and a 2000x1000 bitmap, scale 0.5 gives 1000x500
        // drawn at top 150.
        val scale = minOf(vw / bmp.width, vh / bmp.height)
        val dw = bmp.width * scale
        val dh = bmp.height * scale
        val left = (vw - dw) / 2f
        val top = (vh - dh) / 2f
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate(left, top)
        shown.set(left, top, left + dw, top + dh)
        // старт: рамка = центральные 60%
        val cw = dw * 0.6f; val ch = dh * 0.6f
        // Image and frame are both centred, so the frame starts inside shown; in the example it is
        // (200,250)-(800,550).
        crop.set((vw - cw) / 2f, (vh - ch) / 2f, (vw + cw) / 2f, (vh + ch) / 2f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        canvas.drawBitmap(bmp, matrix, null)
        // затемнить всё вне рамки
        canvas.drawRect(0f, 0f, width.toFloat(), crop.top, paintDim)
        canvas.drawRect(0f, crop.bottom, width.toFloat(), height.toFloat(), paintDim)
        canvas.drawRect(0f, crop.top, crop.left, crop.bottom, paintDim)
        canvas.drawRect(crop.right, crop.top, width.toFloat(), crop.bottom, paintDim)
        canvas.drawRect(crop, paintBorder)
        // сетка «правило третей»
        val thirdW = crop.width() / 3
        val thirdH = crop.height() / 3
        for (i in 1..2) {
            canvas.drawLine(crop.left + i * thirdW, crop.top,
                crop.left + i * thirdW, crop.bottom, paintGrid)
            canvas.drawLine(crop.left, crop.top + i * thirdH,
                crop.right, crop.top + i * thirdH, paintGrid)
        }
    }

    // ---- перетаскивание углов/рамки ----
    private var mode = 0 // 0 none, 1 move, 2 tl,3 tr,4 bl,5 br
    private val last = PointF()
    private val touchR = 60f

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = e.x; val y = e.y
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Corners are tested before the interior and in this order, so a touch within
                // touchR of several corners picks the first one.
                mode = when {
                    near(x, y, crop.left, crop.top) -> 2
                    near(x, y, crop.right, crop.top) -> 3
                    near(x, y, crop.left, crop.bottom) -> 4
                    near(x, y, crop.right, crop.bottom) -> 5
                    crop.contains(x, y) -> 1
                    else -> 0
                }
                last.set(x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                // A gesture that began outside the frame is still consumed but changes nothing.
                if (mode == 0) return true
                val dx = x - last.x; val dy = y - last.y
                when (mode) {
                    // A rejected step leaves the rect unchanged while last is still updated, so
                    // that movement is dropped rather than applied later.
                    1 -> if (fits(crop.left + dx, crop.top + dy, crop.right + dx, crop.bottom + dy))
                        crop.offset(dx, dy)
                    2 -> if (fits(crop.left + dx, crop.top + dy, crop.right, crop.bottom)) { crop.left += dx; crop.top += dy }
                    3 -> if (fits(crop.left, crop.top + dy, crop.right + dx, crop.bottom)) { crop.right += dx; crop.top += dy }
                    4 -> if (fits(crop.left + dx, crop.top, crop.right, crop.bottom + dy)) { crop.left += dx; crop.bottom += dy }
                    5 -> if (fits(crop.left, crop.top, crop.right + dx, crop.bottom + dy)) { crop.right += dx; crop.bottom += dy }
                }
                last.set(x, y); invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> mode = 0
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture's
        // move and up events coming to this view.
        return true
    }

    private fun near(x: Float, y: Float, cx: Float, cy: Float) =
        hypot((x - cx).toDouble(), (y - cy).toDouble()) < touchR

    private fun fits(l: Float, t: Float, r: Float, b: Float) =
        l >= shown.left && t >= shown.top && r <= shown.right && b <= shown.bottom &&
            (r - l) > 80f && (b - t) > 80f

    /** Нарезанный Bitmap по текущей рамке. */
    fun croppedBitmap(): Bitmap? {
        val bmp = bitmap ?: return null
        val inv = Matrix()
        if (!matrix.invert(inv)) return null
        val src = floatArrayOf(crop.left, crop.top, crop.right, crop.bottom)
        // Inverting maps view coordinates back to source pixels: the example frame becomes
        // (400,200)-(1600,800), a 1200x600 cut.
        inv.mapPoints(src)
        // Clamping keeps the origin inside the bitmap and the size between 1 and what remains from
        // the origin, as createBitmap requires.
        val x = src[0].toInt().coerceIn(0, bmp.width - 1)
        val y = src[1].toInt().coerceIn(0, bmp.height - 1)
        val w = (src[2] - src[0]).toInt().coerceIn(1, bmp.width - x)
        val h = (src[3] - src[1]).toInt().coerceIn(1, bmp.height - y)
        return Bitmap.createBitmap(bmp, x, y, w, h)
    }
}
