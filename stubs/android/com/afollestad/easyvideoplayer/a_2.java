// Stand-in for EasyVideoPlayer's callback interface, written from its callers: no registry serves that library.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface a_2 {
    /** Playback started. */
    void a(EasyVideoPlayer player);

    /** Source prepared. */
    void b(EasyVideoPlayer player);

    /** Playback paused. */
    void c(EasyVideoPlayer player);

    /** Source preparing. */
    void d(EasyVideoPlayer player);

    /** Retry pressed. */
    void a(EasyVideoPlayer player, Uri source);

    /** Submit pressed. */
    void b(EasyVideoPlayer player, Uri source);

    /** Buffered percent. */
    void a(int percent);

    void a(EasyVideoPlayer player, Exception e);

    /** Playback completed. */
    void e(EasyVideoPlayer player);
}
