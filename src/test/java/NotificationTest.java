/*
 * Checks fragment_main's Unity calls after start has attached it to the Unity activity. It covers
 * a greeting sent back to Unity, two scheduled notifications that appear only once their full
 * delay has passed, and a fixed test notification.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollavel.gcm.fragment_main;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** fragment_main's local notifications and Unity test calls. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final UnityHost host = new UnityHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        host.line("com.sollavel.gcm.fragment_main start");
    }

    @Test
    public void startAttachesFragmentToUnityActivity() {
        assertSame(UnityPlayer.currentActivity, fragment_main.instance.getActivity());
    }

    @Test
    public void testFuncGreetsUnity() throws Exception {
        host.line("com.sollavel.gcm.fragment_main testFunc Main OnHello");
        assertEquals("[Main.OnHello: hi hello this is msg from android ]", UnityPlayer.messages.toString());
    }

    @Test
    public void registAlramShowsGivenTitleAndMsgAfterTime() throws Exception {
        host.line("com.sollavel.gcm.fragment_main regist_alram 5000 \"Energy full\" \"Come back\"");
        // At 4999 ms nothing is shown; the final millisecond brings the notification, posted under
        // id 18.
        host.line("wait 4999");
        assertTrue(host.out.isEmpty());
        host.line("wait 1");
        assertEquals("[notification 18: Energy full / Come back]", host.out.toString());
    }

    @Test
    public void registAlramOldShowsAfterGivenTime() throws Exception {
        host.line("com.sollavel.gcm.fragment_main regist_alram_old 4000 \"Bonus\" \"Ready\"");
        // The older alarm call keeps the same timing and the same id 18.
        host.line("wait 3999");
        assertTrue(host.out.isEmpty());
        host.line("wait 1");
        assertEquals("[notification 18: Bonus / Ready]", host.out.toString());
    }

    @Test
    public void testbuilderShowsTestNotification() throws Exception {
        // testbuilder posts fixed title and text under id 0.
        host.line("com.sollavel.gcm.fragment_main testbuilder");
        assertEquals("[notification 0: aaaa / bbbb]", host.out.toString());
    }
}
