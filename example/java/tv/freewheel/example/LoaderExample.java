/*
 * Drives AdManagerLoader from a Robolectric test as a host app would. For each location it starts
 * a load, then pumps the main looper until the loaded handler's message arrives, and prints the
 * result with the ad manager built. For http or https locations it also waits for the upgraded
 * message. Both handlers run on the main looper, so their results reach the test only while
 * waitFor idles it.
 */
package tv.freewheel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.freewheel.loader.AdManagerLoader;

/**
 * The host app's part: loads the ad manager from each location in the system property "fpk"
 * (comma-separated, as at successive app starts; none means the built-in one).
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderExample {

    /**
     * Polls the one-slot box and idles the main looper each round so queued handler messages get
     * delivered; returns null if nothing arrives before the deadline.
     */
    private static Bundle waitFor(Bundle[] box, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (box[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return box[0];
    }

    /**
     * The array gives the anonymous handler a slot it can write to; each message it receives
     * overwrites the slot with its data Bundle.
     */
    private static Handler keepInto(Bundle[] box) {
        return new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                box[0] = msg.getData();
            }
        };
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManagerLoader loader = new AdManagerLoader(activity);
        for (String location : System.getProperty("fpk", "").split(",")) {
            // An unset property splits into one empty entry, so it makes exactly one pass, with
            // null as the location.
            location = location.isEmpty() ? null : location;
            Bundle[] loaded = new Bundle[1];
            Bundle[] upgraded = new Bundle[1];
            loader.loadAdManager(location, keepInto(loaded), keepInto(upgraded));
            Bundle msg = waitFor(loaded, 30000);
            System.out.println("loaded " + location + ": success=" + msg.getBoolean("success") + ", message="
                    + msg.getString("message") + ", newAdManager()=" + loader.newAdManager());
            // Only remote locations are waited on for an upgrade message; local paths and null
            // skip this step.
            if (location != null && location.matches("https?://.*")) {
                msg = waitFor(upgraded, 30000);
                System.out.println(msg == null ? "no upgraded message" : "upgraded: success=" + msg.getBoolean("success")
                        + ", message=" + msg.getString("message") + ", newUpgradedAdManager()=" + loader.newUpgradedAdManager());
            }
        }
    }
}
