/*
 * Runs a media download off the calling thread: it builds a GetMediaRequest from the stored Id
 * (default 0), the stored Token (default empty) and path, then passes it to app.downloadMedia.
 */
package com.lorsarix;

import com.lorsarix.a.request.GetMediaRequest;

final class ApiRequestThread extends Thread {
    final Application app;
    final String path;

    ApiRequestThread(Application application, String s)
    {
        super();
        app = application;
        path = s;
    }

    @Override
    public final void run()
    {
        GetMediaRequest getmediarequest = new GetMediaRequest(app.prefs.getInt("Id", 0), app.prefs.getString("Token", ""), path);
        app.downloadMedia(getmediarequest);
    }
}
