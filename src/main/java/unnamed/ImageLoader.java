package unnamed;

import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be written
public class ImageLoader {
    public ImageLoader(Context context) {
    }

    public void displayThumbnail(ImageView view, String path) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
