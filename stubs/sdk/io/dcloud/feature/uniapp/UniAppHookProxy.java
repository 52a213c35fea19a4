// Stand-in for the uni-app SDK (io.dcloud), not served by any registry: the hook the runtime calls at start.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
