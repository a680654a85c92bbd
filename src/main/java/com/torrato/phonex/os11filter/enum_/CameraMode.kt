/*
 * Declares five camera mode constants; their declaration order fixes each ordinal value.
 */
package com.torrato.phonex.os11filter.enum_

enum class CameraMode {
    VIDEO_MODE,
    PHOTO_MODE,
    SQUARE_MODE,
    PORTRAIT_MODE,
    PANORAMA_MODE
}
