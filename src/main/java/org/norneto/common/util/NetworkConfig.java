/*
 * Holds network constants: a factory for HTTP clients with 10-second connect, read and write
 * timeouts, a table from circle names to WeChat app ids filled once in the static initializer, and
 * a builder of image URLs.
 */
package org.norneto.common.util;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.norneto.common.circle.json.CircleInfo;

public class NetworkConfig {
    public static Map<String, String> appIds = new HashMap<>();
    static  {
        initAppIds();
    }
    /**
     * Builds a new client on every call.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns null for names not in the table.
     */
    public static String getAppId(String circleId) {
        return appIds.get(circleId);
    }
    /**
     * Makes one URL per id from the circle id modulo 256 and the circle id itself. Circle id 1000
     * with id x gives the path p/232/1000_x. A null list gives an empty result.
     */
    public static ArrayList<String> buildImageUrls(CircleInfo info, List<String> ids) {
        ArrayList<String> images = new ArrayList<>();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                String url = "https://circle.example/service/p/" + (info.getCircleId() % 256) + "/" + (info.getCircleId()) + "_" + id;
                images.add(url);
            }
        }
        return images;
    }

    private static void initAppIds() {
        appIds.put("zhuanti", "YOUR_ZHUANTI_WECHAT_APP_ID");
        appIds.put("reader", "YOUR_READER_WECHAT_APP_ID");
        appIds.put("compass", "YOUR_COMPASS_WECHAT_APP_ID");
        appIds.put("fojing", "YOUR_FOJING_WECHAT_APP_ID");
    }
}
