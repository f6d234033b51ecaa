package and.dev.cell.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: runs the app under Robolectric as Android would run it. Android creates CellApplication,
 * then this launches the launcher activity (or the activity / service named by -Dstart), lets the app's
 * own flow run, starts each activity and service that the app starts, and for each screen it reaches
 * writes target/screens/NN-Name.png and prints the screen's visible texts. It only does what Android or a
 * user would do: intents, lifecycle, clicks and typing. Started by start.sh (see README).
 *   -Dstart=             after the launcher's flow, an activity class to start, or service:Class[:action]
 *   -Dstart.extras=k=v,...  string extras (ints when numeric) for that intent
 *   -Dstart.phone=       the number a person types where the app asks for one
 *   -Dstart.click=a,b    view ids to click, one after another, once the flow has settled
 *   -Dstart.seconds=     how long to follow the app
 *   -Dand.dev.cell.backend=  the backend to use; empty: start the stand-in in stubs/backend
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static Process backend;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<String> shown = new LinkedHashSet<>();
    private final File screens = new File("target/screens");
    private int screenCount = 0;
    private int serviceStarts = 0;
    private final Set<Activity> typedInto = new LinkedHashSet<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (!System.getProperty("and.dev.cell.backend", "").isEmpty())
            return;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File data = new File("target/start-backend");
        data.mkdirs();
        backend = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", String.valueOf(port),
                "--data", data.getPath()).inheritIO().start();
        Thread.sleep(1500);
        System.setProperty("and.dev.cell.backend", "http://127.0.0.1:" + port);
        System.out.println("backend stand-in on http://127.0.0.1:" + port + " (data: " + data + ")");
    }

    @AfterClass
    public static void stopBackend() {
        if (backend != null)
            backend.destroy();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screens.mkdirs();
        String target = System.getProperty("start", "");
        long seconds = Long.parseLong(System.getProperty("start.seconds", "40"));

        // The app starts as its users start it: from the launcher. A person then looks at the three tabs.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        startActivity(main.setComponent(new ComponentName(app, launchers.get(0).activityInfo.name)));
        follow(target.isEmpty() ? seconds : 30, System.getProperty("start.click", target.isEmpty() ? "trips_button,settings_button" : ""));
        if (target.isEmpty()) {
            System.out.println("screens written to " + screens.getAbsolutePath());
            return;
        }

        // Then the activity or service that the command names, as Android would start it.
        Intent intent = new Intent();
        if (target.startsWith("service:")) {
            String[] parts = target.split(":");
            intent.setComponent(new ComponentName(app, parts[1]));
            if (parts.length > 2)
                intent.setAction(parts[2]);
            addExtras(intent);
            startService(intent);
        } else {
            intent.setComponent(new ComponentName(app, target));
            addExtras(intent);
            startActivity(intent);
        }
        shown.clear();
        follow(seconds, System.getProperty("start.click", ""));
        System.out.println("screens written to " + screens.getAbsolutePath());
    }

    /** Lets the app run, delivering what it starts, until it has been quiet a while or the time is up. */
    private void follow(long seconds, String clickList) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        String[] clicks = clickList.split(",");
        int click = 0;
        boolean clicked = false;
        long quietSince = System.currentTimeMillis();
        String lastState = "";
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null)
                startActivity(next);
            while ((next = shadowApp.getNextStartedService()) != null)
                startService(next);
            Activity top = top();
            if (top == null)
                continue;
            String state = state(top);
            if (!state.equals(lastState)) {
                lastState = state;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                if (!shown.contains(state) || clicked)
                    show(top);
                clicked = false;
                if (typePhoneNumber(top))
                    continue;
                if (System.currentTimeMillis() - quietSince > 3000) {
                    if (click >= clicks.length)
                        return;
                    String id = clicks[click++].trim();
                    if (!id.isEmpty())
                        clicked = clickId(top, id);
                    quietSince = System.currentTimeMillis();
                }
            }
        }
    }

    private void addExtras(Intent intent) {
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2)
                continue;
            if (kv[1].matches("-?\\d+"))
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].equals("true") || kv[1].equals("false"))
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else
                intent.putExtra(kv[0], kv[1]);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component(intent));
        System.out.println("-> activity " + cls.getSimpleName() + (intent.getAction() != null ? " " + intent.getAction() : ""));
        Activity top = top();
        if (top != null) {
            if (!shown.contains(state(top)))
                show(top);
            // As Android does: CLEAR_TASK clears the task, CLEAR_TOP the target and all above it.
            boolean clearing = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            for (ActivityController<? extends Activity> c : activities) {
                clearing |= (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && c.get().getClass() == cls;
                if (clearing)
                    c.get().finish();
            }
            top = top();
            if (top != null)
                activities.get(activities.size() - 1).pause().stop();
        }
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = component(intent);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            System.out.println("-> service " + name.substring(name.lastIndexOf('.') + 1) + (intent.getAction() != null ? " " + intent.getAction() : ""));
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), name);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, controller.get().onBind(intent));
        }
        controller.withIntent(intent).startCommand(0, ++serviceStarts);
    }

    private static String component(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.startsWith("."))
            name = intent.getComponent().getPackageName() + name;
        return name;
    }

    /** The activity on top: the last one started that is not finishing. Finished ones are destroyed. */
    private Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                activities.remove(i);
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                    if (i == activities.size() && i > 0 && !activities.get(i - 1).get().isFinishing())
                        activities.get(i - 1).restart().resume();
                }
                continue;
            }
            return c.get();
        }
        return null;
    }

    private static String state(Activity activity) {
        return activity.getClass().getSimpleName() + "\n" + String.join("\n", texts(activity));
    }

    /** A dialog the app shows over its screen (a window of its own), or null. */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        if (dialog() != null) {
            texts.add("[dialog]");
            collect(dialog(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private void show(Activity activity) throws Exception {
        shown.add(state(activity));
        String name = String.format("%02d-%s", ++screenCount, activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        View dialog = dialog();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen " + name + ".png");
        for (String text : texts(activity))
            System.out.println("   " + text);
    }

    /** Where a screen asks for a number, a person types it and presses the screen's button. */
    private boolean typePhoneNumber(Activity activity) {
        if (typedInto.contains(activity))
            return false;
        EditText field = find(activity.getWindow().getDecorView(), EditText.class);
        Button button = find(activity.getWindow().getDecorView(), Button.class);
        if (field == null || button == null || (field.getInputType() & android.text.InputType.TYPE_CLASS_PHONE) == 0)
            return false;
        typedInto.add(activity);
        String phone = System.getProperty("start.phone", "+12025550123");
        System.out.println("   (typing " + phone + " and pressing \"" + button.getText() + "\")");
        field.setText(phone);
        button.performClick();
        return true;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean clickId(Activity activity, String id) {
        int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = res == 0 ? null : activity.findViewById(res);
        System.out.println("   (click " + id + (view == null ? ": not on this screen)" : ")"));
        return view != null && view.performClick();
    }
}
