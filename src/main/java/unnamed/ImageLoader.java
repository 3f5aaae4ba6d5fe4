/*
 * Every instance shares one two-thread pool and one cache, so a thumbnail made for one page is
 * reused on another. displayThumbnail tags the view and either answers from the cache or queues a
 * load, and the load posts the bitmap back to the main thread. The scroll listeners call pause and
 * resume.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.cyrotro.bluerayvideoplayer.MediaPlayService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a frame of each video as its thumbnail on a background thread and keeps it in a memory
 * cache. A view is tagged with the path it shows, so a load that finishes after the row was reused
 * for another video is dropped. While paused, new loads wait in a list until resume.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The limit is an eighth of the heap in bytes, since sizeOf counts each bitmap's bytes; a 256
     * MB heap gives 32 MB of thumbnails.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Loads run on pool threads, but views may only be touched on the main thread, so results are
     * posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> held = new ArrayList<Runnable>();
    private boolean paused;

    public ImageLoader(Context context) {
    }

    public void displayThumbnail(final ImageView view, final String path) {
        // The tag is set even on a cache hit, so a load still pending for this view's previous
        // video sees a different tag and stops.
        view.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                // Checked before the frame is read, so a row that was scrolled away and reused
                // skips the costly decode.
                if (!path.equals(view.getTag())) {
                    return;
                }
                final Bitmap bitmap = MediaPlayService.getVideoFrame(path);
                // With no frame, nothing is cached and the view stays blank; the next display of
                // that path tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(path, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since the row may have been reused
                        // while the frame was being read.
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        };
        if (paused) {
            // Held loads keep their order and run on resume; several held loads for one reused
            // view all end at the tag check except the latest.
            held.add(load);
        } else {
            executor.execute(load);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        for (Runnable load : held) {
            executor.execute(load);
        }
        // Cleared after queueing, so each held load runs once.
        held.clear();
    }
}
