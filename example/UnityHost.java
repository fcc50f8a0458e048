// The example that does Unity's part: it loads the plug-in under Robolectric (the Android host)
// and runs a calls file, a line each, as Unity's scripts and Android would.
// Start: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.android.vending.billing.BillingServiceStandIn;
import com.sollavel.gcm.fragment_main;
import com.sollavel.inapppurchase.iapHandler;
import com.sollavel.inapppurchase.unityPurchaseActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric so Android framework calls, loopers and shadows work in the JVM. The run
 * test reads the calls file named by the calls system property. The tests in src/test instead
 * create their own UnityHost and call start and line directly.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * A word is either an optional prefix followed by a double-quoted run, or any run of non-space
     * characters. The quoted form drops its quotes, so Title="Sale ends" becomes the one word
     * Title=Sale ends. A quote can't be escaped inside a word.
     */
    private static final Pattern WORD = Pattern.compile("(\\S*?)\"([^\"]*)\"|(\\S+)");

    /** Every line that the host printed. */
    public final List<String> out = new ArrayList<String>();
    /** Only a test sets this: the purchase screen then answers paid. */
    public boolean paid;
    /**
     * Rebuilt by every start and bound for the Play billing intent; tests read owned purchases
     * from it after their calls.
     */
    public BillingServiceStandIn billing;
    private Application app;
    /**
     * The UnityPlayerActivity that call passes wherever a method takes a Context.
     */
    private Activity unity;
    /**
     * Every activity the host has built; settle scans them for purchase-screen requests.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    /**
     * getLastIntentSenderRequest keeps returning the last request, so without this set settle
     * would answer it again on every pass and never stop looping.
     */
    private final Set<ShadowActivity.IntentSenderRequest> answered = new HashSet<ShadowActivity.IntentSenderRequest>();
    /**
     * The last Notification object seen under each id, so a notification is printed only when a
     * new object is posted under that id.
     */
    private final Map<Integer, Notification> shown = new HashMap<Integer, Notification>();

    @Test
    public void run() throws Exception {
        // start must run first, because it sets app, billing and the Unity activity that line
        // uses.
        start();
        // Blank lines and lines starting with # are skipped; every other line is echoed after "> "
        // and then run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                say("> " + line.trim());
                line(line);
            }
        }
    }

    /** The device and Unity as a fresh start has them. */
    public void start() throws Exception {
        // A new process: the plug-in's static fields start empty.
        for (Class<?> c : new Class<?>[] {fragment_main.class, unityPurchaseActivity.class, iapHandler.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only non-final reference fields are reset to null. Finals can't be set, and
                // setting null on a primitive field throws IllegalArgumentException.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Drops the Unity messages recorded by any earlier start.
        UnityPlayer.messages.clear();
        app = RuntimeEnvironment.getApplication();
        // Installs the Google services framework package, whose presence GCMRegistrar.checkDevice
        // tests; GcmTest removes it to take the no-GCM path.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        billing = new BillingServiceStandIn(app);
        // Binding to the Play billing intent hands back the billing object as its binder, so the
        // plug-in's bindService connects to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // setup takes the activity through create, start and resume, so it is the running activity
        // when calls arrive.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activities.add(unity);
    }

    /** Runs one line of a calls file, then lets Android do what follows. */
    public void line(String line) throws Exception {
        List<String> words = new ArrayList<String>();
        Matcher m = WORD.matcher(line);
        while (m.find()) words.add(m.group(3) != null ? m.group(3) : m.group(1) + m.group(2));
        // Counts the Unity-tagged log entries before the call, so that after a registration line
        // only the entries it added are printed.
        int logs = ShadowLog.getLogsForTag("Unity").size();
        String kind = words.get(0);
        if (kind.equals("wait")) {
            // Advances the main looper's clock by the given milliseconds and runs whatever is
            // scheduled within that span. For example, wait 4999 followed by wait 1 runs something
            // due at 5000.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words.get(1))));
        } else if (kind.equals("push") || kind.equals("registration")) {
            // GCM's server delivers a message, or answers a registration, with these extras.
            Intent intent = new Intent(kind.equals("push") ? "com.google.android.c2dm.intent.RECEIVE"
                    : "com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).addCategory(app.getPackageName());
            // Every further word is split at its first =, so a value may itself contain =. A word
            // without = makes substring throw.
            for (String pair : words.subList(1, words.size())) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            app.sendBroadcast(intent);
        } else if (kind.equals("product")) {
            billing.addProduct(words.get(1), words.get(2), words.get(3));
        } else if (kind.equals("account")) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(words.get(2), words.get(1)));
        } else {
            // Any other first word is a fully qualified class name, the second is a method name,
            // and the rest are its arguments.
            call(Class.forName(kind), words.get(1), words.subList(2, words.size()));
        }
        // Runs after every kind of line, including wait, so any work the line caused is carried
        // through.
        settle();
        // Registration results don't reach Unity, so the log lines the line added are printed for
        // the tests to check.
        if (kind.equals("registration")) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(logs, ShadowLog.getLogsForTag("Unity").size())) {
                say("log: " + item.msg);
            }
        }
    }

    /** A call as Unity makes it: the static method, else the method on the static field instance. */
    private void call(Class<?> c, String name, List<String> args) throws Exception {
        // Takes the first public method, inherited ones included, whose name matches and whose
        // non-Context parameter count equals the argument count. getMethods has no fixed order, so
        // overloads with equal counts aren't told apart.
        for (Method method : c.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int words = 0;
            for (Class<?> type : types) if (type != Context.class) words++;
            if (!method.getName().equals(name) || words != args.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0, w = 0; i < types.length; i++) {
                // Context parameters receive the Unity activity; every other parameter takes the
                // next word in order through convert.
                values[i] = types[i] == Context.class ? unity : convert(types[i], args.get(w++));
            }
            // Instance methods run on the class's public static field named instance. A missing
            // field makes getField throw NoSuchFieldException, and a null instance makes invoke
            // throw NullPointerException.
            Object target = Modifier.isStatic(method.getModifiers()) ? null : c.getField("instance").get(null);
            try {
                Object result = method.invoke(target, values);
                // Void methods print nothing; others print their result, for example returned:
                // true.
                if (method.getReturnType() != void.class) say("returned: " + result);
            } catch (InvocationTargetException e) {
                // An exception thrown inside the called method is printed with its cause and the
                // run continues; GcmTest's device without GSF relies on this.
                say("exception: " + e.getCause());
            }
            return;
        }
        // Reached only when no method matched by name and word count.
        throw new NoSuchMethodException(c.getName() + "." + name + " with " + args.size() + " arguments");
    }

    /**
     * Any type not listed gets the raw word. String[] splits on commas, so gem,seldon.message.send
     * gives two SKUs. Numbers that don't parse throw NumberFormatException, and boolean is false
     * for anything other than true in any case.
     */
    private static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == String[].class) return word.split(",");
        return word;
    }

    /** Android's part: services run, activities open, purchase screens answer, notifications show. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void settle() throws Exception {
        boolean busy = true;
        // Loops until a pass finds no started service, started activity or unanswered purchase
        // request, because handling one of these can cause another. For example, a service can
        // start an activity whose result posts more work.
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null) continue; // a binding, not a started service
                busy = true;
                // A started service is run synchronously as an IntentService: it is created,
                // handles the intent and is destroyed. Its class comes from the intent's
                // component, so it must be an IntentService subclass.
                Class<? extends IntentService> service = (Class) Class.forName(intent.getComponent().getClassName());
                try {
                    Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                } catch (RuntimeException e) {
                    // A runtime exception from the service is printed and settling carries on.
                    say("exception: " + e);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                busy = true;
                // The plug-in's purchase activity is built and set up, and it joins activities so
                // that its purchase requests get answered.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(unityPurchaseActivity.class.getName())) {
                    activities.add(Robolectric.buildActivity(unityPurchaseActivity.class, intent).setup().get());
                } else if (!BillingServiceStandIn.PURCHASE_SCREEN.equals(intent.getAction())) {
                    say("startActivity: " + intent.getAction() + " " + intent.getDataString());
                }
            }
            for (Activity activity : new ArrayList<Activity>(activities)) {
                ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
                if (request != null && answered.add(request)) {
                    busy = true;
                    // The saved intent is the screen intent that billing built, carrying the sku
                    // and developerPayload extras.
                    Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
                    say("purchase screen: " + screen.getStringExtra("sku") + " -> " + (paid ? "paid" : "unpaid"));
                    // When paid is set, the answer is RESULT_OK with purchase data; otherwise it
                    // is RESULT_CANCELED with RESPONSE_CODE 1.
                    shadowOf(activity).callOnActivityResult(request.requestCode,
                            paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, billing.answer(screen, paid));
                }
            }
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // put returns the previous object under that id. A repost with a new Notification
            // prints again, as with two Seq=7 pushes, while an unchanged one stays silent.
            if (shown.put(posted.getId(), n) != n) {
                say("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Every printed line is also kept in out, which the tests compare.
     */
    private void say(String line) {
        out.add(line);
        System.out.println(line);
    }
}
