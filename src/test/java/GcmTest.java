/*
 * Checks the GCM side of the plug-in by feeding calls-file lines to a UnityHost. It covers
 * registration through fragment_main, pushes turned into notifications, and registration errors
 * that reach only the log. Each test starts a fresh host, so static fields and Unity messages from
 * other tests are gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.sollavel.gcm.fragment_main;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GCM registration and push messages, through the plug-in as Unity and Android join it. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @Test
    public void newIdThenStoredIdReachUnity() throws Exception {
        // Both calls send Unity the id that fragment_main keeps, to different objects and methods.
        // The id has the form package:sender:random that GCMRegistrar.register builds.
        host.line("com.sollavel.gcm.fragment_main getRegistrationIdForUnity 42 Main OnRegId");
        host.line("com.sollavel.gcm.fragment_main getRegistrationIdForUnity 42 Other OnId");
        assertTrue(fragment_main.regID.startsWith("com.sollavel.gcm:42:"));
        assertEquals("Main.OnRegId: " + fragment_main.regID, UnityPlayer.messages.get(0));
        assertEquals("Other.OnId: " + fragment_main.regID, UnityPlayer.messages.get(1));
    }

    @Test
    public void deviceWithoutGcmGetsNoCallback() throws Exception {
        // Without the GSF package, checkDevice throws UnsupportedOperationException, which the
        // host prints instead of failing the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gsf");
        host.line("com.sollavel.gcm.fragment_main getRegistrationIdForUnity 42 Main OnRegId");
        assertTrue(host.out.get(0).startsWith("exception: java.lang.UnsupportedOperationException"));
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void pushPostsNotificationUnderSeq() throws Exception {
        // Seq chooses the notification id. The second Seq=7 push replaces the first, so id 7 ends
        // with the ticker "Sale ends", while Seq=8 is posted alongside it.
        host.line("push Title=\"Sale\" Msg=\"Half price\" Seq=7");
        host.line("push Title=\"Sale ends\" Msg=\"Last day\" Seq=7");
        host.line("push Title=\"News\" Msg=\"Update\" Seq=8");
        assertEquals("[notification 7: Sale / Half price, notification 7: Sale ends / Last day, notification 8: News / Update]",
                host.out.toString());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sale ends", shadowOf(manager).getNotification(7).tickerText.toString());
    }

    @Test
    public void pushWithoutSeqPostsUnderIdZero() throws Exception {
        host.line("push Title=\"Sale\" Msg=\"Half price\"");
        assertEquals("[notification 0: Sale / Half price]", host.out.toString());
    }

    @Test
    public void registrationErrorAndUnregistrationAreLogged() throws Exception {
        // Both intents produce only log lines. The unregistered line logs an empty id because no
        // id was stored before it.
        host.line("registration error=SERVICE_NOT_AVAILABLE");
        host.line("registration unregistered=com.sollavel.gcm");
        assertEquals("[log: onError : SERVICE_NOT_AVAILABLE, log: onUnregistered : ]", host.out.toString());
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
