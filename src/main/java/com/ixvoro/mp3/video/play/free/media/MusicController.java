/*
 * A MediaController subclass whose hide override only delegates to the superclass, so hiding
 * behaves as the default.
 */
package com.ixvoro.mp3.video.play.free.media;

import android.content.Context;
import android.widget.MediaController;

public class MusicController extends MediaController {
    public MusicController(Context context) {
        super(context);
    }

    @Override
    public void hide(){
        super.hide();
    }
}
