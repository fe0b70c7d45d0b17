/*
 * Downloads a bitmap from a URL on a background thread, then shows it in an image view on the UI
 * thread.
 */
package cii.befrugalandroidapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class LoadImagesAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Held weakly so a pending download does not keep the view alive.
     */
    private WeakReference<ImageView> imageView;
    private String url;

    LoadImagesAsyncTask(ImageView imageView, String url) {
        super();
        this.imageView = new WeakReference<>(imageView);
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... param) {

        return BefrugalUtility.LoadBitmapFromWeb(url);
    }


    @Override
    protected void onPostExecute(Bitmap result) {

        ImageView view = imageView.get();
        // The view may have been reclaimed before the download finished; the result is then
        // dropped.
        if (view != null) {
            view.setImageBitmap(result);
        }
    }
}
