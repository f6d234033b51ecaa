package sdk.insert.io;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Insert analytics SDK's entry point (served by no registry), with the members the
 * app calls. It sends nothing anywhere: initSDK keeps the application, the app key, the company and
 * the options; guides are paused and resumed as told, and switchVisitor keeps the visitor and
 * account ids.
 */
public class Insert {
    private static Application application;
    private static String appKey;
    private static String companyName;
    private static InsertInitParams initParams;
    private static boolean guidesPaused;
    private static String visitorId;
    private static String accountId;

    public static void initSDK(Application app, String key, String company, InsertInitParams params) {
        application = app;
        appKey = key;
        companyName = company;
        initParams = params;
    }

    /** The application given to initSDK; null before it. */
    public static Context getApplicationContext() {
        return application;
    }

    public static void pauseGuides() {
        guidesPaused = true;
    }

    public static void resumeGuides() {
        guidesPaused = false;
    }

    public static void switchVisitor(String visitor, String account, Map<String, Object> visitorData, Map<String, Object> accountData) {
        visitorId = visitor;
        accountId = account;
    }

    public static class InsertInitParams {
        private InsertOptions insertOptions;

        public void setInsertOptions(InsertOptions options) {
            insertOptions = options;
        }
    }

    public static class InsertOptions {
        private final boolean fragmentIdentificationEnabled;

        private InsertOptions(boolean fragmentIdentificationEnabled) {
            this.fragmentIdentificationEnabled = fragmentIdentificationEnabled;
        }

        public static class Builder {
            private boolean fragmentIdentificationEnabled;

            public Builder setFragmentIdentificationEnabled(boolean enabled) {
                fragmentIdentificationEnabled = enabled;
                return this;
            }

            public InsertOptions build() {
                return new InsertOptions(fragmentIdentificationEnabled);
            }
        }
    }
}
