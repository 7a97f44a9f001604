/*
 * Declares what a circle screen's host supplies: back and refresh callbacks, a context and
 * activity, UI-thread posting, the circle's name and id, and activity starts.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface CircleHost {
    void onBack();

    Context getContext();

    void refresh();

    void runOnUiThread(Runnable runable);

    String getCircleName();

    String getCircleId();

    Activity getActivity2();

    void startActivity(Intent intent, Bundle bundle);
}
