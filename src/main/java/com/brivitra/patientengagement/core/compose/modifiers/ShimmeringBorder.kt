/*
 * Draws a rounded-rectangle border whose stroke carries a narrow white highlight that moves with
 * the device's orientation, and which can trace itself in over two seconds. A rotation-vector
 * sensor listener writes azimuth, pitch and roll into shared state, and drawBehind reads that
 * state to rotate and shift the gradient on every frame. onSizeChanged stores the measured size,
 * which rebuilds the gradient and reruns the draw-in effect. The draw-in works by growing the
 * length of one dash along the border path from zero to the full perimeter.
 */
package com.brivitra.patientengagement.core.compose.modifiers

import android.content.Context
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.composed
import androidx.compose.ui.unit.IntSize
import androidx.core.graphics.ColorUtils
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Draws an animating shimmering border
 *
 * @param borderColor color for the border, this color is also used for the shimmering gradient
 * @param strokeWidth width of the border
 * @param cornerRadius the size of the rounded corners of the border stroke
 * @param topOffset offset added to the top of the border
 * @param animate `true` if the border should be drawn in with an animation
 * @param shouldShimmer determines if the border should respond to orientation changes (default is `true`)
 */
fun Modifier.shimmeringBorder(
    borderColor: Color,
    strokeWidth: Float = 6f,
    cornerRadius: Float = 25f,
    topOffset: Int = 0,
    animate: Boolean = true,
    shouldShimmer: Boolean = true,
): Modifier = composed {
    val context: Context = LocalContext.current
    // Orientation in degrees: azimuth, pitch, roll
    val orientation: MutableState<Triple<Float, Float, Float>> = remember { mutableStateOf(Triple(0f, 0f, 0f)) }
    // Holds IntSize.Zero until the first layout, and the draw-in effect waits for a non-zero
    // value.
    val size: MutableState<IntSize> = remember { mutableStateOf(IntSize.Zero) }
    // Visible dash length in pixels: 0 hides the stroke, and the perimeter shows all of it.
    val animateByteX: Animatable<Float, AnimationVector1D> = remember { Animatable(0f) }
    // Becomes true only after a full draw-in completes, so later size changes snap to full length
    // instead of replaying.
    val animating: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Rebuilt only when width or color changes. The highlight fills only 45% to 55% of the width,
    // and the color is clamped outside it: with width 400, the highlight runs from x=180 to x=220
    // and peaks at 200.
    val brush: LinearGradient = remember(key1 = size.value.width, key2 = borderColor) {
        val color = borderColor.toArgb()
        LinearGradient(
            /* x0 = */ 0f,
            /* y0 = */ 0f,
            /* x1 = */ size.value.width.toFloat(),
            /* y1 = */ 0f,
            /* colors = */ intArrayOf(color, ColorUtils.blendARGB(color, android.graphics.Color.WHITE, .95f), color),
            /* positions = */ floatArrayOf(.45f, .5f, .55f),
            /* tile = */ Shader.TileMode.CLAMP,
        )
    }
    // With shimmer off or animations disabled, orientation stays (0,0,0), so the highlight holds a
    // fixed 45° angle with no offset.
    if (shouldShimmer && !AccessibilityUtil.isAnimationDisabled(context)) {
        // Keyed on Unit, so the listener registers once and dispose unregisters it when the effect
        // leaves composition.
        DisposableEffect(Unit) {
            // With no sensor service or no rotation-vector sensor, the border is still drawn, only
            // without motion.
            val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {
                    // No-op
                }
            }
            val vectorSensor: Sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                ?: return@DisposableEffect object : DisposableEffectResult {
                    override fun dispose() {
                        // No-op
                    }
                }

            val sensorListener = object : SensorEventListener {

                override fun onSensorChanged(event: SensorEvent?) {
                    if (event != null) {
                        // getOrientation returns azimuth, pitch and roll in radians from the 3x3
                        // rotation matrix, and these are converted to degrees below.
                        val rotationMatrix = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                        val values = FloatArray(3)
                        SensorManager.getOrientation(rotationMatrix, values)
                        val azimuth = Math.toDegrees(values[0].toDouble()).toFloat()
                        val pitch = Math.toDegrees(values[1].toDouble()).toFloat()
                        val roll = Math.toDegrees(values[2].toDouble()).toFloat()
                        // drawBehind reads this state, so each sensor update triggers a redraw.
                        orientation.value = Triple(azimuth, pitch, roll)
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                    // No-op
                }
            }

            sensorManager.registerListener(sensorListener, vectorSensor, SensorManager.SENSOR_DELAY_GAME)

            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {
                    sensorManager.unregisterListener(sensorListener)
                }
            }
        }
    }
    // Reruns whenever animate or the size changes, which cancels any run in progress.
    LaunchedEffect(animate, size.value) {
        // Clearing animating means that turning animate back on replays the draw-in from zero.
        if (!animate) {
            animateByteX.snapTo(0f)
            animating.value = false
            return@LaunchedEffect
        }
        // Suspends until layout reports a real size.
        snapshotFlow { size.value }.filter { newIntSize -> newIntSize != IntSize.Zero }.first()
        // The rectangle perimeter: for 300x100 this is 800.
        val endValue = (size.value.width + size.value.height).toFloat() * 2
        if (animating.value) {
            animateByteX.snapTo(endValue)
            return@LaunchedEffect
        }
        animateByteX.snapTo(0f)
        animateByteX.animateTo(
            targetValue = endValue,
            animationSpec = tween(
                durationMillis = 2000,
                delayMillis = 0,
            ),
        )
        // Set only if animateTo finishes, so a run cancelled by a resize starts over from 0.
        animating.value = true
    }
    this.then(
        Modifier.onSizeChanged {
            size.value = it
        }.drawBehind {
            // Roll times 10 is wrapped into ±width, and pitch times 10 into ±1.25 times the
            // height. With width 400 and roll 50°, the offset of 500 wraps to -300.
            val xAzimuth = wrapOffset(orientation.value.third * 10, size = this.size.width * 2)
            val yAzimuth = wrapOffset(orientation.value.second * 10, size = this.size.height * 2.5f)
            brush.setLocalMatrix(
                Matrix().apply {
                    // The rotation is about the center and applied first, then the gradient is
                    // shifted by the wrapped offsets.
                    postRotate(45f - orientation.value.first, (this@drawBehind.size.width / 2), (this@drawBehind.size.height / 2))
                    postTranslate(-xAzimuth, yAzimuth)
                },
            )
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth
                shader = brush
            }
            // A dash of animateByteX pixels followed by a gap of a whole perimeter gives one dash
            // that starts at the path's start and grows along it.
            val pathLength = ((this.size.width + this.size.height) * 2)
            paint.pathEffect = DashPathEffect(
                floatArrayOf(animateByteX.value, pathLength),
                0f,
            )
            val halfStrokeWidth = strokeWidth / 2f
            // Insetting by half the stroke keeps the stroke inside the bounds. The top is lowered
            // by topOffset plus a further half stroke.
            val oval = RectF(halfStrokeWidth, halfStrokeWidth, (this.size.width - halfStrokeWidth), (this.size.height - halfStrokeWidth))
            oval.top = oval.top + topOffset + halfStrokeWidth
            // The path starts 70 px right of the left edge on the top side, so the draw-in begins
            // and ends there.
            val x = 70f
            val path = Path()
            path.moveTo(oval.left + x, oval.top) // Start
            path.lineTo(oval.right - cornerRadius, oval.top) // Top
            // With forceMoveTo false, each arc joins the current point with a straight line. The
            // start angle is 270° (top), and the arc sweeps 90° clockwise.
            path.arcTo(RectF(oval.right - cornerRadius, oval.top, oval.right, oval.top + cornerRadius), 270f, 90f, false) // Top right corner
            path.lineTo(oval.right, oval.bottom - cornerRadius) // Right
            path.arcTo(RectF(oval.right - cornerRadius, oval.bottom - cornerRadius, oval.right, oval.bottom), 0f, 90f, false) // Bottom right corner
            path.lineTo(oval.left + cornerRadius, oval.bottom) // Bottom
            path.arcTo(RectF(oval.left, oval.bottom - cornerRadius, oval.left + cornerRadius, oval.bottom), 90f, 90f, false) // Bottom left corner
            path.lineTo(oval.left, oval.top + cornerRadius) // Left
            path.arcTo(RectF(oval.left, oval.top, oval.left + cornerRadius, oval.top + cornerRadius), 180f, 90f, false) // Top left corner
            path.close()

            drawContext.canvas.nativeCanvas.drawPath(
                /* path = */ path,
                /* paint = */ paint,
            )
        },
    )
}

/**
 * Maps offset into [-size/2, size/2). Kotlin's % keeps the dividend's sign, so a negative
 * remainder is shifted up by size. For example, with offset -500 and size 800: -100 becomes 700,
 * and subtracting 400 gives 300.
 */
private fun wrapOffset(offset: Float, size: Float): Float {
    val halfSize = size / 2
    val wrappedOffset = (offset + halfSize) % size
    return (if (wrappedOffset < 0) wrappedOffset + size else wrappedOffset) - halfSize
}
