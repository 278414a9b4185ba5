/*
 * Application subclass that, when the process starts, keeps itself and a private "rate"
 * preferences store in static fields, so other code can reach them without being passed a Context.
 */
package top.drararen.blackboxa.app;

import android.app.Application;
import android.content.SharedPreferences;

public class AppManager extends Application {
    private static AppManager instance;
    private static SharedPreferences mRateSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both getters return null until this onCreate has run, so callers must not use them any
        // earlier.
        mRateSharedPreferences = getSharedPreferences("rate", MODE_PRIVATE);
    }

    public static AppManager getInstance() {
        return instance;
    }

    public static SharedPreferences getMRateSharedPreferences() {
        return mRateSharedPreferences;
    }
}
