/*
 * Holds static helpers for caching category bitmaps in app-private storage, fetching bitmaps from
 * a URL, converting between dp and px, and detecting the soft keyboard. SaveBitmapFile and
 * LoadBitmapFile share a file name format, "<save time in ms>-<name>-<type>.png". LoadBitmapFile
 * relies on the time and type parts and on there being exactly three dash-separated parts. Loading
 * also deletes cached files of the requested type once they are seven days old, so a caller that
 * gets null is expected to fetch the image again and save it. KeyboardDetector is a layout
 * listener that compares the visible window frame with the root view height and calls one of two
 * callbacks.
 */
package cii.befrugalandroidapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class BefrugalUtility {

    private final static String LOGCAT_TAG = "BeFrugalUtility";

    // flags
    private final static boolean DEBUG_FLAG = true;

    private BefrugalUtility() {

    }

    /**
     * TimeUnit.convert truncates, so the age must reach eight whole days: a 7.9-day difference
     * becomes 7 and gives false, 8.0 days gives true, and a time in the future gives a negative
     * count and false.
     */
    public static boolean IsModifiedOneWeekAgo(long dateModified) {
        Date now = new Date();

        long differenceMs = now.getTime() - dateModified;
        long differenceDays = TimeUnit.DAYS.convert(differenceMs, TimeUnit.MILLISECONDS);

        if (differenceDays > 7)
            return true;
        else
            return false;
    }

    //Top, All, Indie
    public enum CategoryBitmapType {Top, All, Indie}

    /**
     * A null bitmap or an empty filename only logs an error; write failures are caught and logged
     * rather than thrown.
     */
    public static void SaveBitmapFile(Context context, Bitmap bitmap, String filename, CategoryBitmapType bitmapType) {

        if (bitmap != null && !TextUtils.isEmpty(filename)) {
            // For a name "shoes" of type Top this gives "<current ms>-shoes-Top.png". A name that
            // itself contains '-' yields more than three parts, and LoadBitmapFile will not match
            // it.
            String actualFilename = Long.toString((new Date()).getTime()) + "-" + filename + "-" + bitmapType.toString() + ".png";

            try (FileOutputStream fos = context.openFileOutput(actualFilename, Context.MODE_PRIVATE)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception ex) {
                Log.e(LOGCAT_TAG, ex.getMessage());
                ex.printStackTrace();
            }

            if (DEBUG_FLAG) Log.d(LOGCAT_TAG, "Saved file: " + actualFilename);
        } else {
            if (bitmap == null) {
                Log.e(LOGCAT_TAG, "Bitmap is null. No save operations are done.");
            } else {
                Log.e(LOGCAT_TAG, "Filename is null or empty. No save operations are done.");
            }
        }
    }

    /**
     * Returns the first cached bitmap whose name part equals filename ignoring case and whose type
     * matches, or null when none is found or decoding fails. As a side effect it deletes expired
     * files of that type.
     */
    public static Bitmap LoadBitmapFile(Context context, String filename, CategoryBitmapType bitmapType) {

        // Accepts directories and fresh PNGs of the requested type. Expired PNGs of that type are
        // deleted and rejected, and all other files are rejected.
        FilenameFilter filenameFilter = new FilenameFilter() {
            // Reassigned on every accept call to point at the entry being checked.
            File filenameObj = null;

            @Override
            public boolean accept(File dir, String name) {

                int len = name.length();

                filenameObj = new File(dir.getAbsolutePath() + File.separator + name);

                // A name of four characters or fewer cannot hold a ".png" suffix plus a name, so
                // only directories pass.
                if (len <= 4)
                    return filenameObj.isDirectory();
                else {
                    int lenMinus4 = len - 4;

                    String lastChars = name.substring(lenMinus4);
                    lastChars = lastChars.toLowerCase();

                    if (lastChars.equals(".png")) {
                        String sectionsGroup = name.substring(0, lenMinus4);
                        String[] sections = sectionsGroup.split("-");

                        if (DEBUG_FLAG)
                            Log.d(LOGCAT_TAG, "Split " + filename + ": " + Arrays.toString(sections));

                        // Only names in the SaveBitmapFile format split into exactly three parts;
                        // the type is compared case-sensitively with the enum name.
                        if (sections.length == 3) {

                            String type = sections[2];

                            if (type.equals(bitmapType.toString())) {
                                try {
                                    // The filename is of the following format: timeModifiedMillis-filename-type.xyz
                                    // Check out this method: SaveBitmapFile
                                    long timeModified = Long.parseLong(sections[0]);
                                    // Adds seven days to the save time. Saved 3 days ago, the
                                    // difference is -4 days and the file is kept; saved 8 days
                                    // ago, it is +1 day and the file is deleted.
                                    long timeModifiedMillis = timeModified + 604800000;  // 604800000 represents 7 days in milliseconds

                                    Date now = new Date();

                                    long differenceMs = now.getTime() - timeModifiedMillis;

                                    if (DEBUG_FLAG)
                                        Log.d(LOGCAT_TAG, "Time difference: " + Long.toString(differenceMs));

                                    if (differenceMs < 0) {
                                        return true;
                                    } else {
                                        if (filenameObj.delete()) {
                                            if (DEBUG_FLAG)
                                                Log.d(LOGCAT_TAG, "Deleted " + name);
                                        }
                                        return false;
                                    }
                                } catch (Exception ex) {
                                    Log.e(LOGCAT_TAG, ex.getMessage());
                                    ex.printStackTrace();
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return filenameObj.isDirectory();
                    }
                }

                // Reached only when the timestamp part fails to parse, which rejects the file.
                return false;
            }
        };


        File filesDir = context.getFilesDir();

        // The filter runs once per entry, so listing the directory is also what deletes expired
        // files of this type.
        File[] fileList = filesDir.listFiles(filenameFilter);

        for (File inspectFile : fileList) {


            String filenameFile = inspectFile.getName();
            // The filename format is timeModifiedMillis-filename-type.xyz
            // Check out this method: SaveBitmapFile
            String filenameWithoutExt = filenameFile.substring(0, filenameFile.length() - 4); // -4 is to chop off .xyz

            if (DEBUG_FLAG)
                Log.d(LOGCAT_TAG, "Found file's name: " + filenameWithoutExt);

            String[] filenameSplit = filenameWithoutExt.split("-");


            // Entries reaching this point are fresh matching PNGs or accepted directories. Any
            // whose name, minus its last four characters, does not split into three parts is
            // deleted here.
            if (filenameSplit.length != 3) {
                if (inspectFile.delete()) {
                    if (DEBUG_FLAG)
                        Log.d(LOGCAT_TAG, "Deleted file: " + inspectFile.getPath());
                } else if (DEBUG_FLAG)
                    Log.d(LOGCAT_TAG, "Could not delete file: " + inspectFile.getPath());
            } else {
                String storedFilename = filenameSplit[1];

                // The comparison ignores case, so "Shoes" finds a file saved as "shoes".
                String filenameCurrent = filename.toLowerCase();
                storedFilename = storedFilename.toLowerCase();

                if (DEBUG_FLAG)
                    Log.d(LOGCAT_TAG, "Compare: " + filenameCurrent + "  " + storedFilename);

                if (filenameCurrent.equals(storedFilename)) {
                    // We found the desired file
                    try {

                        // Returns on the first match; listFiles gives no guaranteed order, so if
                        // several fresh files share the name, any of them may be returned.
                        return BitmapFactory.decodeStream(new BufferedInputStream(context.openFileInput(inspectFile.getName())));
                    } catch (Exception ex) {
                        Log.e(LOGCAT_TAG, ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }

        return null;
    }


    /**
     * Returns null if the URL is malformed, the stream cannot be opened, or the data cannot be
     * decoded. Errors are logged, not thrown, and a null exception message is not passed to Log.e.
     */
    public static Bitmap LoadBitmapFromWeb(String url) {
        Bitmap bitmap = null;
        try {
            URL oURL = new URL(url);
            try (InputStream openStream = oURL.openStream()) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(openStream));
            } catch (Exception ex) {
                if(ex.getMessage() != null){
                    Log.e(LOGCAT_TAG, ex.getMessage());
                }

                ex.printStackTrace();
            }
        } catch (Exception ex) {
            if(ex.getMessage() != null){
                Log.e(LOGCAT_TAG, ex.getMessage());
            }
            ex.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Uses the system display density and truncates. At density 2.75, 10 dp gives 27.5, which
     * becomes 27 px.
     */
    public static int DP_to_PX(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Truncates as well: at density 2.75, 100 px gives 36.36, which becomes 36 dp.
     */
    public static int PX_to_DP(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Must be added to a ViewTreeObserver to run. It calls exactly one of its callbacks on every
     * layout pass, not only when the keyboard state changes.
     */
    public static class KeyboardDetector implements ViewTreeObserver.OnGlobalLayoutListener {

        final private static String LOGCAT_TAG = "KeyboardDetector";

        View contentView;
        /**
         * Static and not final, so changing it changes the threshold for every detector.
         */
        static float VIEW_SIZE_CHANGE_PERCENTAGE_OF_SCREEN_HEIGHT = 0.15f;   // 15%
        Success success = null;
        Failure failure = null;

        boolean isDebuggable = false;


        public interface Success {
            void doAction();
        }

        public interface Failure {
            void doAction();
        }

        public void setSuccess(Success success) {
            this.success = success;
        }

        public void setFailure(Failure failure) {
            this.failure = failure;
        }

        public void setDebuggable(boolean isDebuggable) {
            this.isDebuggable = isDebuggable;
        }


        public KeyboardDetector(View contentView) {
            this.contentView = contentView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {
            Rect r = new Rect();

            contentView.getWindowVisibleDisplayFrame(r);
            int screenHeight = contentView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            float keypadHeight = screenHeight - r.bottom;

            if (isDebuggable) Log.d(LOGCAT_TAG, "keypadHeight = " + keypadHeight);

            // With a root height of 2000 px the threshold is 300 px. A visible bottom at 1200
            // gives 800 and calls success; a 100 px navigation bar alone gives 100 and calls
            // failure.
            if (keypadHeight > screenHeight * VIEW_SIZE_CHANGE_PERCENTAGE_OF_SCREEN_HEIGHT) {
                // keyboard is opened
                if (success != null) {
                    success.doAction();
                }
            } else {
                // keyboard is closed
                if (failure != null) {
                    failure.doAction();
                }
            }
        }
    }
}
