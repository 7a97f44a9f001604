/*
 * Implements com.vector.update_app.a_2 by running each request through the builders of
 * com.h.a.a.a_2 and relaying that library's callbacks to the caller's callback object. One
 * override downloads to a path and file name, one sends a GET and one a POST, both with a
 * parameter map. Each error passes a(exception, response) to the caller: the download passes it to
 * callback.a, the two text requests to callback.b.
 */
package org.norneto.common.download;

import a.ab;
import a.e;
import a.z;

import com.h.a.a.b.c;

import java.io.File;
import java.util.Map;

import org.norneto.common.util.Logger;

public class UpdateHttpClient implements com.vector.update_app.a_2 {
    private static final String TAG = UpdateHttpClient.class.getSimpleName();
    @Override
    public void a(String url, String path, String fileName, final b_2 callback) {
        Logger.info(TAG, "download:" + url);
        com.h.a.a.a_2.a().a(20 * 1000L);
        com.h.a.a.a_2.b().a(url).a().b(new com.h.a.a.b.b_2(path, fileName) {
            @Override
            public void a(float progress, long total, int id) {
                callback.a(progress, total);
            }
            @Override
            public void a(e call, ab response, Exception exception, int id) {
                callback.a(a(exception, response));
            }
            @Override
            public void a(z request, int id) {
                super.a(request, id);
                callback.a();
            }
            @Override
            public void a(File response, int id) {
                callback.a(response);
            }
        });
    }

    @Override
    public void a(String url, Map<String, String> params, final a_3 callback) {
        // GET: the params are attached to the request. A text reply is logged and then passed to
        // callback.a.
        Logger.info(TAG, "asyncGet:" + url);
        com.h.a.a.a_2.b()
                .a(url)
                .a(params)
                .a()
                .b(new c() {
                    @Override
                    public void a(e call, ab response, Exception exception, int id) {
                        callback.b(a(exception, response));
                    }

                    @Override
                    public void a(String response, int id) {
                        Logger.info(TAG, "onResponse:"+ response);
                        callback.a(response);
                    }
                });
    }

    @Override
    public void b(String url, Map<String, String> params, final a_3 callback) {
        // POST: the same flow through c() in place of b(), but the reply is passed on without
        // being logged.
        Logger.info(TAG, "asyncPost:" + url);
        com.h.a.a.a_2.c()
                .a(url)
                .a(params)
                .a()
                .b(new c() {
                    @Override
                    public void a(e call, ab response, Exception exception, int id) {
                        callback.b(a(exception, response));
                    }

                    @Override
                    public void a(String response, int id) {
                        callback.a(response);
                    }
                });
    }
}
