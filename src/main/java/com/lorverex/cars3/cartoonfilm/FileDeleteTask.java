/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to a
 * Listener on the main thread; the listener must not be null.
 */
package com.lorverex.cars3.cartoonfilm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its Listener on the main thread whether they were
 * deleted
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told once the files were deleted, or could not be
     */
    public interface Listener
    {
        void onDeleted(boolean deleted);
    } // interface Listener

    private final Listener listener;

    public FileDeleteTask(final Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean deleted = true;

        // Delete every file, even after one failed
        for (final String path : paths) {
            // The non-short-circuit &= still calls delete for every path. One failure, such as a
            // folder that still holds files, makes the result false, and no paths at all gives
            // true.
            deleted &= new File(path).delete();
        }

        return deleted;
    } // doInBackground()

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        listener.onDeleted(deleted);
    } // onPostExecute()

} // class FileDeleteTask
