/*
 * Colour ints reach HSLuv by linearising sRGB, converting to CIE XYZ, then Luv, then polar LCh,
 * and expressing chroma as a share of the most chroma the sRGB gamut allows at that lightness and
 * hue. The reverse path scales saturation back up by the same limit and walks the chain backwards
 * to a clamped RGB int. getBounds supplies the six gamut boundary lines that both limit functions
 * measure against. Apart from the constant tables there is no state, so calls need no particular
 * order.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.graphics.Color
import androidx.annotation.ColorInt
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Converts between sRGB colour ints and HSLuv ([HuslColor]), a perceptually uniform form of HSL:
 * equal lightness looks equally light whatever the hue.
 */
object ColorConverter {

    /**
     * Turns XYZ into linear sRGB, one row per channel; getBounds also derives two gamut boundary
     * lines from each row.
     */
    private val m = arrayOf(
        doubleArrayOf(3.240969941904521, -1.537383177570093, -0.498610760293),
        doubleArrayOf(-0.96924363628087, 1.87596750150772, 0.041555057407175),
        doubleArrayOf(0.055630079696993, -0.20397695888897, 1.056971514242878),
    )
    /**
     * The inverse direction: rgbToXyz uses it to turn linear sRGB into XYZ.
     */
    private val mInv = arrayOf(
        doubleArrayOf(0.41239079926595, 0.35758433938387, 0.18048078840183),
        doubleArrayOf(0.21263900587151, 0.71516867876775, 0.072192315360733),
        doubleArrayOf(0.019330818715591, 0.11919477979462, 0.95053215224966),
    )
    /**
     * The u and v that Luv measures from: a colour whose chromaticity equals these gets u = v = 0,
     * so zero chroma.
     */
    private const val REF_U = 0.19783000664283
    private const val REF_V = 0.46831999493879
    /**
     * KAPPA and EPSILON split the Y to L mapping into a linear piece near black and a cube-root
     * piece; yToL tests Y against EPSILON and getBounds applies the same test to its cubic.
     */
    private const val KAPPA = 903.2962962
    private const val EPSILON = 0.0088564516

    /**
     * White and black take the early returns with saturation 0, because the gamut limit shrinks to
     * nothing at those lightnesses and dividing by it would be meaningless.
     */
    @JvmStatic
    fun toHusl(@ColorInt color: Int): HuslColor {
        val xyz = rgbToXyz(Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0)
        val (l, c, h) = luvToLch(xyzToLuv(xyz))
        if (l > 99.9999999) return HuslColor(h, 0.0, 100.0)
        if (l < 0.00000001) return HuslColor(h, 0.0, 0.0)
        // Saturation is chroma as a percentage of the most this hue reaches at this lightness, so
        // 100 means the sRGB edge for that hue.
        return HuslColor(h, c / maxChromaForLH(l, h) * 100, l)
    }

    @JvmStatic
    fun fromHusl(color: HuslColor): Int {
        val l = color.lightness
        // The same extremes get chroma 0; otherwise the saturation percentage is multiplied back
        // by the limit toHusl divided by.
        val c = when {
            l > 99.9999999 || l < 0.00000001 -> 0.0
            else -> maxChromaForLH(l, color.hue) / 100 * color.saturation
        }
        return lchToColor(l, c, color.hue)
    }

    /**
     * Like [fromHusl], but the saturation is a share of the chroma that every hue reaches at this
     * lightness (HPLuv), which gives soft, even tints for light colours.
     */
    @JvmStatic
    fun fromHuslLight(color: HuslColor): Int {
        val l = color.lightness
        val c = when {
            l > 99.9999999 || l < 0.00000001 -> 0.0
            else -> maxSafeChromaForL(l) / 100 * color.saturation
        }
        return lchToColor(l, c, color.hue)
    }

    private fun lchToColor(l: Double, c: Double, h: Double): Int {
        // Polar LCh goes back to Luv, then XYZ, then through m and the gamma curve to 0..1
        // channels; to255 clamps values that rounding pushes just outside.
        val hrad = Math.toRadians(h)
        val xyz = luvToXyz(doubleArrayOf(l, cos(hrad) * c, sin(hrad) * c))
        val rgb = DoubleArray(3) { i -> fromLinear(m[i][0] * xyz[0] + m[i][1] * xyz[1] + m[i][2] * xyz[2]) }
        return Color.rgb(to255(rgb[0]), to255(rgb[1]), to255(rgb[2]))
    }

    private fun to255(v: Double): Int = (v.coerceIn(0.0, 1.0) * 255).roundToInt()

    /** The lines in (U, V) that bound the sRGB gamut at lightness [l], as (slope, intercept). */
    private fun getBounds(l: Double): List<Pair<Double, Double>> {
        // sub1 equals ((l + 16) / 116)³, the Y that lToY gives on its cube branch; at or below
        // EPSILON the linear branch l / KAPPA is used instead.
        val sub1 = (l + 16).pow(3) / 1560896
        val sub2 = if (sub1 > EPSILON) sub1 else l / KAPPA
        val result = ArrayList<Pair<Double, Double>>(6)
        for (row in m) {
            val (m1, m2, m3) = Triple(row[0], row[1], row[2])
            // t = 0 and t = 1 give the lines where this channel would reach 0 and 1, so the three
            // rows yield six lines.
            for (t in 0..1) {
                val top1 = (284517 * m1 - 94839 * m3) * sub2
                val top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * l * sub2 - 769860 * t * l
                val bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t
                result.add(Pair(top1 / bottom, top2 / bottom))
            }
        }
        return result
    }

    private fun maxChromaForLH(l: Double, h: Double): Double {
        val hrad = Math.toRadians(h)
        var min = Double.MAX_VALUE
        for ((slope, intercept) in getBounds(l)) {
            // Distance along the hue ray to where it meets the line v = slope·u + intercept;
            // negative lengths mean the ray points away, so they are skipped and the nearest
            // crossing ahead wins.
            val length = intercept / (sin(hrad) - slope * cos(hrad))
            if (length >= 0 && length < min) min = length
        }
        return min
    }

    private fun maxSafeChromaForL(l: Double): Double {
        var min = Double.MAX_VALUE
        for ((slope, intercept) in getBounds(l)) {
            // Perpendicular distance from the origin to each line; the smallest is the radius of
            // the largest circle that fits inside the gamut.
            val distance = kotlin.math.abs(intercept) / sqrt(slope * slope + 1)
            if (distance < min) min = distance
        }
        return min
    }

    /**
     * The sRGB transfer curve: toLinear removes gamma before the matrix and fromLinear reapplies
     * it after, each with a linear piece near zero.
     */
    private fun toLinear(c: Double): Double = if (c > 0.04045) ((c + 0.055) / 1.055).pow(2.4) else c / 12.92

    private fun fromLinear(c: Double): Double = if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1 / 2.4) - 0.055

    private fun rgbToXyz(r: Double, g: Double, b: Double): DoubleArray {
        val rgbl = doubleArrayOf(toLinear(r), toLinear(g), toLinear(b))
        return DoubleArray(3) { i -> mInv[i][0] * rgbl[0] + mInv[i][1] * rgbl[1] + mInv[i][2] * rgbl[2] }
    }

    /**
     * For example, Y = 0 takes the linear branch and gives L = 0, which xyzToLuv then treats as
     * black.
     */
    private fun yToL(y: Double): Double = if (y <= EPSILON) y * KAPPA else 116 * cbrt(y) - 16

    private fun lToY(l: Double): Double = if (l <= 8) l / KAPPA else ((l + 16) / 116).pow(3)

    private fun xyzToLuv(xyz: DoubleArray): DoubleArray {
        val (x, y, z) = Triple(xyz[0], xyz[1], xyz[2])
        val l = yToL(y)
        // Black returns zeros early, since divider is 0 when x, y and z are all 0.
        if (l == 0.0) return doubleArrayOf(0.0, 0.0, 0.0)
        val divider = x + 15 * y + 3 * z
        val varU = 4 * x / divider
        val varV = 9 * y / divider
        return doubleArrayOf(l, 13 * l * (varU - REF_U), 13 * l * (varV - REF_V))
    }

    private fun luvToXyz(luv: DoubleArray): DoubleArray {
        val (l, u, v) = Triple(luv[0], luv[1], luv[2])
        // Mirrors the black case and avoids dividing by 13 * l.
        if (l == 0.0) return doubleArrayOf(0.0, 0.0, 0.0)
        val varU = u / (13 * l) + REF_U
        val varV = v / (13 * l) + REF_V
        val y = lToY(l)
        val x = 0 - (9 * y * varU) / ((varU - 4) * varV - varU * varV)
        val z = (9 * y - 15 * varV * y - varV * x) / (3 * varV)
        return doubleArrayOf(x, y, z)
    }

    private fun luvToLch(luv: DoubleArray): Triple<Double, Double, Double> {
        val (l, u, v) = Triple(luv[0], luv[1], luv[2])
        val c = hypot(u, v)
        // Hue has no meaning at near-zero chroma, so greys get hue 0; atan2's range of -180..180
        // is then shifted into 0..360.
        var h = if (c < 0.00000001) 0.0 else Math.toDegrees(atan2(v, u))
        if (h < 0) h += 360.0
        return Triple(l, c, h)
    }
}
