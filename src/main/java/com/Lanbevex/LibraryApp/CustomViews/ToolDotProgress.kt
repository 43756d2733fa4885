/*
 * Draws a row of dots in which one larger dot, in the bounce color, steps back and forth. The
 * constructors scale the dp sizes to pixels, then read colors, count and timeout from XML
 * attributes when an AttributeSet is given. Attaching to a window starts an endlessly repeating
 * BounceAnimation whose frames only invalidate the view. Its repeat listener moves the shared
 * mDotPosition one dot every mTimeout milliseconds, and onDraw enlarges whichever dot that index
 * names.
 */
package com.Lanbevex.LibraryApp.CustomViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation

import com.Lanbevex.LibraryApp.R

class ToolDotProgress : View {

    companion object {
        private const val MIN_COUNT = 1
        private const val MAX_COUNT = 100
        private const val MIN_TIMEOUT = 100
        private const val MAX_TIMEOUT = 3000
        private const val DEF_COUNT = 10
        private const val DEF_TIMEOUT = 500
    }

    private var mDotStep = 8
    private var mDotRadius = 2f
    private var mBigDotRadius = 3f
    /**
     * Index of the enlarged dot; -1 matches no index, so no dot is enlarged until the first
     * animation repeat moves it to 0.
     */
    private var mDotPosition = -1
    private var mDotCount = DEF_COUNT
    private var mTimeout = DEF_TIMEOUT
    private var mDotColor = Color.parseColor("#fd583f")
    private var mDotBounceColor = Color.parseColor("#fd583f")

    constructor(context: Context) : super(context) {
        initDotSize()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initDotSize()
        applyAttrs(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        initDotSize()
        applyAttrs(context, attributeSet)
    }

    /**
     * Converts the dp defaults to whole pixels by truncating; at density 1.5 the step becomes 12,
     * the radius 3 and the big radius 4 (4.5 cut down). It must run only once per instance, since
     * it scales the fields' current values.
     */
    private fun initDotSize() {
        val density = resources.displayMetrics.density
        mDotStep = (mDotStep * density).toInt()
        mDotRadius = (mDotRadius * density).toInt().toFloat()
        mBigDotRadius = (mBigDotRadius * density).toInt().toFloat()
    }

    private fun applyAttrs(context: Context, attrs: AttributeSet) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ToolDotProgress, 0, 0)
        try {
            mDotColor = a.getColor(R.styleable.ToolDotProgress_colorDots, mDotColor)
            mDotBounceColor =
                a.getColor(R.styleable.ToolDotProgress_colorDotBounce, mDotBounceColor)
            // Out-of-range values are clamped, so a dotCount of 0 becomes 1 and a timeout of 5000
            // becomes 3000; a missing attribute keeps the field's current value.
            mDotCount = a.getInteger(R.styleable.ToolDotProgress_dotCount, mDotCount).coerceAtLeast(MIN_COUNT)
                .coerceAtMost(MAX_COUNT)
            mTimeout = a.getInteger(R.styleable.ToolDotProgress_timeout, mTimeout).coerceAtLeast(MIN_TIMEOUT)
                .coerceAtMost(MAX_TIMEOUT)
        } finally {
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isShown) {
            return
        }
        paint.color = mDotColor
        createDots(canvas, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    private fun createDots(canvas: Canvas, paint: Paint) {
        var radius: Float
        for (i in 0 until mDotCount) {
            when (i) {
                mDotPosition -> {
                    radius = mBigDotRadius
                    paint.color = mDotBounceColor
                }
                else -> {
                    radius = mDotRadius
                    paint.color = mDotColor
                }
            }
            // Each dot is centred in its own mDotStep-wide cell, and every dot uses the big radius
            // as its y; with a step of 16 the centres fall at 8, 24, 40 and so on.
            canvas.drawCircle(((mDotStep / 2 + i * mDotStep)).toFloat(), mBigDotRadius, radius, paint)
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measure specs are ignored: ten dots at a 16 px step give a width of 160 px, and a
        // big radius of 6 gives a height of 12 px.
        val measuredWidth = mDotCount * mDotStep
        val measuredHeight = (2 * mBigDotRadius).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    var animateToRight: Boolean = true
    var paint: Paint = Paint()

    private fun startAnimation() {
        val animation = BounceAnimation()
        animation.duration = mTimeout.toLong()
        animation.repeatCount = Animation.INFINITE
        animation.interpolator = LinearInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                // With three dots the index runs -1, 0, 1, 2, then turns back through 1 to 0, then
                // goes forward again, one step per repeat.
                if (animateToRight) {
                    mDotPosition++
                    if (mDotPosition == mDotCount - 1) {
                        animateToRight = false
                    }
                } else {
                    mDotPosition--
                    if (mDotPosition <= 0) {
                        animateToRight = true
                    }
                }
            }

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationStart(animation: Animation?) {}
        })
        startAnimation(animation)
    }

    private inner class BounceAnimation : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            // No transformation is applied; invalidating on every frame is what makes onDraw show
            // the moved dot.
            invalidate()
        }
    }
}
