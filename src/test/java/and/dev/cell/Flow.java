package and.dev.cell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the tests: runs the main looper while the app's own threads work,
 * and delivers the services and activities that the app starts.
 */
final class Flow {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId = 0;

    /** Runs the main looper (and its clock) until the condition holds; false after the timeout. */
    static boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            runStartedServices();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Creates (once) and starts each service the app has asked for since the last call. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                    ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), name);
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent().setComponent(component), component, controller.get().onBind(intent));
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity the app started, created and resumed; null if none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T nextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            return null;
        return (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }
}
