// Part of the Firebase AI stand-in (see com.google.firebase.ai.FirebaseAI); no answer holds one.
package com.google.firebase.ai.type;

import android.graphics.Bitmap;

public class ImagePart implements Part {
    private final Bitmap image;

    public ImagePart(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }
}
