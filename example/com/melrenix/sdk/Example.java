/*
 * Drives one session against StandInPage from start to end. It claims the host, sets it up, and
 * takes over room-1. Once that room starts, it continues and finishes the join, makes a scoped
 * call, uses the generation's bridge and then leaves. Page answers are posted to the main looper,
 * so the idle calls are what deliver them. What reached the page is printed last.
 */
package com.melrenix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrenix.sdk.domain.Promise;
import com.melrenix.sdk.domain.SDKError;
import com.melrenix.sdk.page.StandInPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Joins a room on the page stand-in, makes two room calls, runs a script and leaves. Run: mvn -B -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        StandInPage page = new StandInPage();
        LifecycleHost host = new LifecycleHost(page);
        Object[] initArgs = {"{\"appIdentifier\":\"demo\"}"};
        host.claim();
        host.configure(initArgs, () -> System.out.println("bound for set-up"));
        // The 10_000 is the join deadline in milliseconds, as the timeout test shows with 1_000.
        // The start callback receives the new generation, and every later call in it is tied to
        // that generation.
        host.replace("room-1", initArgs, 10_000, () -> System.out.println("bound for room-1"),
                g -> {
                    host.continueJoin(g, e -> System.out.println("join failed: " + e.getMessage()));
                    System.out.println("joined room-1 at generation " + g + ": " + host.finish(g, true));
                    host.callCurrent("room.setMemberState", new Object[] {"{\"currentApplianceName\":\"pencil\"}"},
                            value -> System.out.println("callCurrent answered " + value));
                    JsBridgeInterface bridge = host.bridge(g);
                    bridge.callHandler("room.getRoomState", value -> System.out.println("bridge answered " + value));
                    bridge.evaluateJavascript("console.log('hello')");
                },
                e -> System.out.println("replace failed: " + e.getMessage()));
        // Runs the posted page answers, which sends the handshake, set-up and takeover through so
        // the start callback fires here and not inside replace.
        shadowOf(Looper.getMainLooper()).idle();
        host.leave(new Promise<Object>() {
            @Override public void then(Object o) { System.out.println("left the room"); }
            @Override public void catchEx(SDKError e) { System.out.println("leave failed: " + e.getMessage()); }
        });
        // A second idle is needed because the leave's answer is posted only when leaveRoom reaches
        // the page.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("reached the page:");
        for (String line : page.received) System.out.println("  " + line);
    }
}
