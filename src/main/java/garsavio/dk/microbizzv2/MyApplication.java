/*
 * Application class that enables multidex and sets up ACRA crash reporting, shown to the user as a
 * toast. It keeps a static reference to itself so code without a Context can get the application
 * context.
 */
package garsavio.dk.microbizzv2;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST, resToastText  = R.string.crash_toast_text)
public class MyApplication extends MultiDexApplication {

    private static MyApplication sInstance;

    @Override
    public void onCreate() {

        // this onCreate must be called before ACRA.init()
        super.onCreate();
        sInstance = this;
        // initialize ACRA
        ACRA.init(this);
        // Attaches the build time to every crash report so a report can be matched to its build.
        ACRA.getErrorReporter().putCustomData("Build", "Build: " + BuildConfig.buildTime);
    }

    public static Context getAppContext() {
        // Works only after onCreate has run; before that sInstance is null and this throws
        // NullPointerException.
        return MyApplication.sInstance.getApplicationContext();
    }

}
