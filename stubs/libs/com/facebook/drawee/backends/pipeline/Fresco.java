// Stand-in for Fresco's entry point (com.facebook.drawee.backends.pipeline.Fresco): nothing to
// start, since SimpleDraweeView here fetches no images.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    /**
     * This does nothing, whereas Fresco's initialize sets up its image pipeline.
     */
    public static void initialize(Context context) {
    }
}
