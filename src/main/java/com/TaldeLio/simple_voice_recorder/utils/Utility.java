/*
 * Helpers for the recording list. They build a RecordItem from an audio file's name, modification
 * date, size and metadata duration, find a file's row in MyApplication.recordItems by name, and
 * format millisecond durations as m:ss or h:mm:ss. The static parseDuration(String) is the
 * overload that getItemFromFile uses, and extension-to-MIME lookups and the default file format
 * are kept here too.
 */
package com.TaldeLio.simple_voice_recorder.utils;

import android.media.MediaMetadataRetriever;

import com.TaldeLio.simple_voice_recorder.MyApplication;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Utility {
    public static final String AUDIO_FORMAT = ".wav";
    public static final String AUDIO_MIME_TYPE = "audio/wav";

    /**
     * Maps a lowercase extension, dot included, to its MIME type; get returns null for an
     * extension that is not in the table.
     */
    public static final HashMap<String, String> AudioMimeTypes = new HashMap<String, String>() {{
        put(".m4a", "audio/mp4");
        put(".3gp", "audio/amr");
        put(".wav", "audio/x-wav");
        put(".mp3", "audio/mpeg");
    }};
    /**
     * Locale.US keeps day and month names in English whatever the device language, giving a
     * three-letter day, a two-digit day of month, a three-letter month and a four-digit year.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);

    /**
     * Milliseconds from System.nanoTime, whose origin is arbitrary: only the difference between
     * two calls means anything, and it is not wall-clock time.
     */
    public static long getCurrentTime() {
        return System.nanoTime() / 1000000;
    }

    public static RecordItem getItemFromFile(File file) {
        String duration = "0:00";
        boolean getDurationFinished = false;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        // Tries four times, half a second apart, to read the file's metadata; a file that can't be
        // read keeps 0:00.
        int tries = 0;
        while (!getDurationFinished && tries++ < 4) {
            try {
                metadataRetriever.setDataSource(file.getPath());
                duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // This is the String overload. A non-numeric value throws NumberFormatException,
                // which is a RuntimeException, so it is caught below and the read is retried like
                // a failed open.
                duration = parseDuration(duration);
                getDurationFinished = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            if (!getDurationFinished) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date date = new Date(file.lastModified());
        // Size is the byte count divided by 1048576 and floored to two decimals: 1572864 bytes
        // gives 1.5, printed as "1.5 MB" because the double drops trailing zeros.
        return new RecordItem(file.getName(), sdf.format(date),
                Math.floor((file.length() / 1048576f) * 100) / 100 + " MB", duration, false);
    }

    /**
     * Searches MyApplication.recordItems linearly by file name and returns the first matching
     * index, or -1 when nothing matches, including on an empty list.
     */
    public static int getItemRow(File file) {
        for (int i = 0; i < MyApplication.recordItems.size(); i++) {
            if (file.getName().equals(MyApplication.recordItems.get(i).getmTitle()))
                return i;
        }
        return -1;
    }

    /**
     * Formats milliseconds the same way as the static overload below but without its null
     * handling; as an instance method it needs a Utility object to call it.
     */
    private String parseDuration(long duration){
        int dur;
        String time = "";
        dur = (int) duration / 1000;
        int secs = dur % 60;
        int mins = dur / 60;

        if (mins >= 60) {
            int hours = mins / 60;
            mins = mins % 60;
            time = hours + ":";
            if (mins < 10)
                time += "0";
        }

        time += (mins + ":");

        if (secs < 10)
            time += "0";

        time += secs;
        return time;
    }

    /**
     * Turns a millisecond string into m:ss or h:mm:ss, flooring to whole seconds, and returns
     * "0:00" for null. For "3725000" it gets 3725 s, so secs is 5 and mins is 62, which becomes
     * hours "1:" with mins 2 padded to "02", giving "1:02:05".
     */
    public static String parseDuration(String dur) {
        String time = "0:00";
        if (dur != null) {
            int duration = (int) Long.parseLong(dur) / 1000;

            int secs = duration % 60;
            int mins = duration / 60;

            String hours = "";
            if (mins >= 60) {
                hours = mins / 60 + ":";
                mins = mins % 60;
                if (mins < 10)
                    hours += "0";
            }

            time = hours + mins + ":";

            if (secs < 10)
                time += "0";

            time += secs;
        }
        return time;
    }
}
