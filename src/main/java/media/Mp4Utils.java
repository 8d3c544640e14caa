package media;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Checks that a URL serves MP4 data before it is handed to the player.
 */
public class Mp4Utils {

    private static final List<String> TOP_BOXES = Arrays.asList("ftyp", "moov", "mdat", "free", "skip", "wide");

    /**
     * Reads the first box header of the URL's data. Returns its type (e.g. "ftyp"), or null when
     * the data does not start with an MP4 box or cannot be read.
     */
    public static String parseMp4(String url) {
        InputStream in = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Range", "bytes=0-7");
            in = conn.getInputStream();
            DataInputStream data = new DataInputStream(in);
            long size = data.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            data.readFully(type);
            String name = new String(type, "ISO-8859-1");
            return TOP_BOXES.contains(name) && (size == 0 || size == 1 || size >= 8) ? name : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
