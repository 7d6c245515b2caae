/*
 * Drives MainActivity through WebLayer to check its back key and lifecycle hooks. A back press
 * evaluates a script that asks the page through window.__androidBack, and the test replies through
 * that script's callback. An answer of "stay" keeps the activity, while "exit" or 450 ms of
 * silence finishes it. A press right after another asks nothing new. Pause and stop send the
 * page's hide hook, and restart and resume send its show hook.
 */
package cn.rennovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts the recorded scripts that mention window.__androidBack, which is how often the page
     * was asked; each new WebLayer clears SCRIPTS, so the count starts at zero.
     */
    private static long asked() {
        return WebLayer.SCRIPTS.stream().filter(s -> s.contains("window.__androidBack")).count();
    }

    private static void answer(WebLayer web, String value) {
        // Replies as the page would, through the callback of the last evaluated script, then idles
        // the main looper so the app's reaction runs before the asserts.
        shadowOf(web.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyAsksThePageStayKeepsTheAppOtherAnswersExitAndQuickRepeatsAreIgnored() throws Exception {
        WebLayer web = new WebLayer();
        web.activity.onBackPressed();
        assertEquals(1, asked());
        answer(web, "\"stay\"");
        // Runs the looper past the 450 ms timeout, showing an answered "stay" does not exit later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(web.activity.isFinishing());

        // Lets real time pass so the next press is not a repeat of the first; of the two
        // back-to-back presses after it, only one asks (1 to 2).
        Thread.sleep(400);
        web.activity.onBackPressed();
        web.activity.onBackPressed();
        assertEquals(2, asked());
        answer(web, "\"exit\"");
        assertTrue(web.activity.isFinishing());
    }

    @Test
    public void backKeyExitsWhenThePageGivesNoAnswerIn450Ms() {
        WebLayer web = new WebLayer();
        web.activity.onBackPressed();
        // 449 ms then 1 ms more puts the cut-off exactly at 450 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(449));
        assertFalse(web.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(web.activity.isFinishing());
    }

    @Test
    public void pauseAndStopTellThePageItHidesAndResumeThatItShows() {
        WebLayer web = new WebLayer();
        web.controller.pause().stop();
        // Pause and stop each send the hide script, hence 2.
        assertEquals(2, WebLayer.SCRIPTS.stream().filter("window.__appHide&&window.__appHide()"::equals).count());
        web.controller.restart().resume();
        assertEquals("window.__appShow&&window.__appShow()", WebLayer.SCRIPTS.get(WebLayer.SCRIPTS.size() - 1));
    }
}
