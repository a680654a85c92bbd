package com.torrato.phonex.os11filter.filter

import android.content.Context
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

/**
 * Base of the IF filters: a GPUImageFilter whose fragment shader reads the pixel into `c`, runs [body]
 * on it and writes it back. The body may use the helpers sat (saturation), con (contrast), vig
 * (vignette factor, 1 in the centre) and the luminance weights W.
 */
open class IFImageFilter(context: Context, body: String) : GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, """
precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
const vec3 W = vec3(0.299, 0.587, 0.114);
vec3 sat(vec3 c, float s) { return mix(vec3(dot(c, W)), c, s); }
vec3 con(vec3 c, float k) { return (c - 0.5) * k + 0.5; }
float vig(float s) { return 1.0 - s * smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5))); }
void main() {
    vec4 t = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = t.rgb;
    $body
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), t.a);
}
""")

/** Amaro: brightened, slightly faded and warm. */
class IFAmaroFilter(context: Context) : IFImageFilter(context,
        "c = sat(con(c * 1.1 + 0.04, 0.85), 0.9) * vec3(1.06, 1.0, 0.92) + vec3(0.03, 0.02, 0.0);")

/** Brannan: high contrast, desaturated, yellowish. */
class IFBrannanFilter(context: Context) : IFImageFilter(context,
        "c = sat(con(c, 1.35), 0.6) * vec3(1.08, 1.04, 0.85);")

/** Earlybird: warm sepia-like tone with a vignette. */
class IFEarlybirdFilter(context: Context) : IFImageFilter(context,
        "c = mix(c, dot(c, W) * vec3(1.12, 0.95, 0.72), 0.55) * vig(0.45) + vec3(0.04, 0.02, 0.0);")

/** Hefe: warm, saturated and contrasty with a vignette. */
class IFHefeFilter(context: Context) : IFImageFilter(context,
        "c = sat(con(c, 1.15), 1.3) * vec3(1.1, 1.02, 0.88) * vig(0.5);")

/** Inkwell: black and white from luminance, slightly contrasty. */
class IFInkwellFilter(context: Context) : IFImageFilter(context,
        "c = con(vec3(dot(c, W)), 1.2);")

/** Lomo: high saturation and contrast with a strong vignette. */
class IFLomoFilter(context: Context) : IFImageFilter(context,
        "c = sat(con(c, 1.35), 1.5) * vig(0.8);")

/** Nashville: pink shadows, yellow highlights, lifted blacks. */
class IFNashvilleFilter(context: Context) : IFImageFilter(context,
        "c = mix(vec3(0.2, 0.08, 0.15), vec3(1.0, 0.96, 0.78), con(c, 1.1));")

/** Sierra: faded, soft and warm with a light vignette. */
class IFSierraFilter(context: Context) : IFImageFilter(context,
        "c = mix(vec3(0.12, 0.08, 0.05), vec3(0.95, 0.92, 0.85), sat(c, 0.8)) * vec3(1.05, 1.0, 0.93) * vig(0.25);")

/** Walden: yellowish, brighter, low contrast. */
class IFWaldenFilter(context: Context) : IFImageFilter(context,
        "c = con(c, 0.8) * vec3(1.08, 1.06, 0.85) + vec3(0.06, 0.06, 0.0);")
