/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package at.s4w.appcontrol;

import android.app.Application;

public class AppControl  extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
