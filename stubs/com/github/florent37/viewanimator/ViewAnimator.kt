// Stand-in for florent37's ViewAnimator library, which no registry serves here: a small chain of
// height/alpha steps on android.animation.ValueAnimator.
package com.github.florent37.viewanimator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View

/**
 * A chain of animation steps run one after another; the builder calls configure the last step.
 */
class ViewAnimator private constructor(views: Array<out View>) {

    private class Property(val from: Float?, val to: Float, val apply: (View, Float) -> Unit)

    private class Step(val views: Array<out View>) {
        var duration: Long = 300
        val properties = ArrayList<Property>()
        var onStart: (() -> Unit)? = null
        var onStop: (() -> Unit)? = null
    }

    private val steps = arrayListOf(Step(views))
    private var running: ValueAnimator? = null
    private var cancelled = false

    private val lastStep: Step
        get() = steps[steps.size - 1]

    fun duration(duration: Long): ViewAnimator {
        lastStep.duration = duration
        return this
    }

    /** From each view's height at the step's start to [to]. */
    fun height(to: Float): ViewAnimator = addProperty(null, to, ::setHeight)

    fun height(from: Float, to: Float): ViewAnimator = addProperty(from, to, ::setHeight)

    fun alpha(from: Float, to: Float): ViewAnimator = addProperty(from, to) { view, value -> view.alpha = value }

    fun onStart(listener: () -> Unit): ViewAnimator {
        lastStep.onStart = listener
        return this
    }

    fun onStop(listener: () -> Unit): ViewAnimator {
        lastStep.onStop = listener
        return this
    }

    /** Adds a step on [views] that runs after the previous one ends. */
    fun thenAnimate(vararg views: View): ViewAnimator {
        steps.add(Step(views))
        return this
    }

    fun start(): ViewAnimator {
        cancelled = false
        runStep(0)
        return this
    }

    /** Stops the chain: the running step ends with its onStop, as an Animator's cancel ends it; later steps do not run. */
    fun cancel() {
        cancelled = true
        running?.cancel()
        running = null
    }

    private fun addProperty(from: Float?, to: Float, apply: (View, Float) -> Unit): ViewAnimator {
        lastStep.properties.add(Property(from, to, apply))
        return this
    }

    private fun runStep(index: Int) {
        if (index >= steps.size || cancelled) return
        val step = steps[index]
        // One start value per view and property, taken when the step starts.
        val starts = step.views.map { view ->
            step.properties.map { it.from ?: view.height.toFloat() }
        }
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(step.duration)
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            step.views.forEachIndexed { i, view ->
                step.properties.forEachIndexed { j, property ->
                    val from = starts[i][j]
                    property.apply(view, from + (property.to - from) * fraction)
                }
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                running = null
                step.onStop?.invoke()
                runStep(index + 1)
            }
        })
        running = animator
        step.onStart?.invoke()
        animator.start()
    }

    private fun setHeight(view: View, value: Float) {
        view.layoutParams.height = value.toInt()
        view.requestLayout()
    }

    companion object {
        /** Begins a chain whose first step animates [views]. */
        fun animate(vararg views: View): ViewAnimator = ViewAnimator(views)
    }
}
