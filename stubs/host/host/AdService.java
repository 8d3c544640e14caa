package host;

import com.jalnoren.plugins.helper.CacheUtils;
import com.jalnoren.utils.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the game's ad service, which is not rebuilt: it fills the framework's ad cache
 * (CacheUtils) for a position from a configuration in the content folder's ad/ folder, with
 * "{content}" made the folder's path and "{host}" the content server's address.
 */
public class AdService {

    public static void load(File content, int position, String fileName) throws IOException {
        String json = new String(Files.readAllBytes(new File(content, "ad/" + fileName).toPath()), StandardCharsets.UTF_8);
        CacheUtils.putAdConfig(position, json.replace("{content}", content.getAbsolutePath())
                .replace("{host}", ConfigUtil.getConfigValue("content_host")));
    }
}
