package com.example.luke.t6dongle;

import android.media.projection.MediaProjection;

/**
 * MainActivity writes this once capture permission is granted.
 */
class MediaContext {
    /**
     * We record MediaProjection here, because after MainActivity finish(), this object will lost.
     */
    public static MediaProjection mediaProjection = null;
}
