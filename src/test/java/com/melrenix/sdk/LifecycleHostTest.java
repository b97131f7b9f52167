/*
 * Checks the host's lifecycle against StandInPage: the handshake on claim, set-up, plain joins
 * through admit, continueJoin and finish, takeovers through replace, leaves, scoped calls and
 * bridges, page messages and reloads. Page answers are posted to the main looper, so each test
 * idles it before checking what reached the page or the log. Failures reach the log as their name
 * and error message, and OnReturnValue answers as their raw answer text, so assertions compare
 * plain strings. A started session carries a generation above 0, while set-up carries generation
 * 0.
 */
package com.melrenix.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melrenix.sdk.domain.Promise;
import com.melrenix.sdk.domain.SDKError;
import com.melrenix.sdk.page.StandInPage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wendu.dsbridge.special.OnReturnValue;

/** The owner and replacement maps are shared by every host in the process, so each test uses keys of its own. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleHostTest {
    /**
     * One argument, which scoped calls send after the scope object, as the trailing ,"a" in the
     * expected texts shows.
     */
    private static final Object[] ARGS = {"a"};
    /**
     * An error answer in the form SDKError.promiseError reads; set as a page answer it makes
     * set-up or a leave fail with RoomFull.
     */
    private static final String ROOM_FULL = "{\"__error\":{\"message\":\"RoomFull\"}}";
    private final StandInPage page = new StandInPage();
    /**
     * The host talks only to this page, so page.received is the record of every call it made, in
     * order.
     */
    private final LifecycleHost host = new LifecycleHost(page);
    private final List<String> log = new ArrayList<>();

    /**
     * Runs every posted page answer due now; join and leave deadlines need idleFor instead.
     */
    private static void idle() { shadowOf(getMainLooper()).idle(); }

    /**
     * The scope object the host puts first in each call, which the page echoes back. For example,
     * scope(1, "page-1") gives {"__whiteScope":{"generation":1,"documentId":"page-1"}}.
     */
    private static String scope(long g, String documentId) {
        return "{\"__whiteScope\":{\"generation\":" + g + ",\"documentId\":\"" + documentId + "\"}}";
    }

    private static String last(List<String> list) { return list.get(list.size() - 1); }

    /**
     * Counts exact matches, used to prove a call reached the page only once.
     */
    private static long count(List<String> list, String line) { return list.stream().filter(line::equals).count(); }

    /**
     * Logs a failure as its name and message, for example "takeover Cancelled".
     */
    private LifecycleHost.Pending failure(String name) { return e -> log.add(name + " " + e.getMessage()); }

    /**
     * Logs the raw answer text, so error answers appear as their JSON.
     */
    private OnReturnValue<String> answer(String name) { return v -> log.add(name + " " + v); }

    /**
     * Logs success as "name then" and an error as the name and its message.
     */
    private Promise<Object> promise(String name) {
        return new Promise<Object>() {
            @Override public void then(Object o) { log.add(name + " then"); }
            @Override public void catchEx(SDKError e) { log.add(name + " " + e.getMessage()); }
        };
    }

    /** A claimed host, joined by takeover of key and active. */
    private LifecycleHost joined(StandInPage on, String key) {
        // Reuses the shared host when given the shared page, so a test can join either the host
        // under test or a separate owner.
        LifecycleHost h = on == page ? host : new LifecycleHost(on);
        h.claim();
        // The start callback continues and finishes the join with success, so the host is active
        // once idle delivers the answers.
        h.replace(key, ARGS, 10_000, () -> {}, g -> { h.continueJoin(g, failure("join")); h.finish(g, true); }, failure("takeover"));
        idle();
        return h;
    }

    /** A claimed host, joined plainly and active. */
    private long admitted(LifecycleHost h) {
        h.claim();
        idle();
        // admit returns the new generation, or -1 when refused.
        long g = h.admit(failure("join"));
        h.finish(g, true);
        return g;
    }

    @Test
    public void claimSendsWaitingWorkAfterTheHandshakeAndAsksOnce() {
        host.claim();
        host.configure(ARGS, () -> log.add("bind"));
        // Before idling, only the handshake has gone out; configure's set-up waits for its answer.
        assertEquals(List.of("sdk.getLifecycle []"), page.received);
        idle();
        // A second claim sends no second getLifecycle, as the two-item list next proves.
        host.claim();
        idle();
        // Set-up carries generation 0 and the document id taken from the handshake answer.
        assertEquals(List.of("sdk.getLifecycle []", "sdk.newWhiteSdk [" + scope(0, "page-1") + ",\"a\"]"), page.received);
        assertEquals(List.of("bind"), log);
    }

    @Test
    public void handshakeAnswerOfAnotherShapeInvalidatesTheHost() {
        // Answers synchronously with the bare document-id object instead of the {"value":…}
        // wrapper the normal page sends.
        StandInPage wrong = new StandInPage() {
            @Override public <T> void callHandler(String method, OnReturnValue<T> callback) {
                ((OnReturnValue<Object>) callback).onValue("{\"documentId\":\"page-1\"}");
            }
        };
        LifecycleHost h = new LifecycleHost(wrong);
        h.claim();
        // Once invalid, the host answers a call at once with HostInvalid, without idling.
        h.callCurrent("room.setScale", ARGS, answer("call"));
        assertEquals(List.of("call {\"__error\":{\"message\":\"HostInvalid\"}}"), log);
        assertEquals("HostInvalid", h.rejection());
    }

    @Test
    public void configureBindsAndSetsUpOnlyWhenIdle() {
        host.claim();
        host.configure(ARGS, () -> log.add("bind"));
        idle();
        // A plain join in progress makes the host non-idle, so configure with "b" neither binds
        // nor sends set-up.
        host.admit(failure("join"));
        host.configure(new Object[] {"b"}, () -> log.add("bind while joining"));
        idle();
        assertEquals(List.of("bind"), log);
        assertEquals("sdk.newWhiteSdk [" + scope(0, "page-1") + ",\"a\"]", last(page.received));
    }

    @Test
    public void replaceBindsSetsUpAndStartsANewGeneration() {
        host.claim();
        // Replace binds, sends set-up and, when its answer arrives, starts generation 1.
        host.replace("replace", ARGS, 10_000, () -> log.add("bind"), g -> log.add("start " + g), failure("fail"));
        idle();
        assertEquals(List.of("bind", "start 1"), log);
        assertEquals("sdk.newWhiteSdk [" + scope(0, "page-1") + ",\"a\"]", last(page.received));
        assertTrue(host.current(1));
    }

    @Test
    public void takeoverCancelsTheOlderMakesTheOwnerLeaveAndFailsOnError() {
        StandInPage otherPage = new StandInPage();
        LifecycleHost other = new LifecycleHost(otherPage);
        host.claim();
        other.claim();
        host.replace("takeover-old", ARGS, 10_000, () -> {}, g -> log.add("first " + g), failure("first"));
        // A later replace on the same host cancels the earlier one. Here the other host's replace
        // on the same key then cancels host's pending one, leaving other as owner with generation
        // 1.
        host.replace("takeover", ARGS, 10_000, () -> {}, g -> log.add("second " + g), failure("second"));
        other.replace("takeover", ARGS, 10_000, () -> {}, g -> log.add("other " + g), failure("other"));
        idle();
        assertEquals(List.of("first Cancelled", "second Cancelled", "other 1"), log);
        // Taking the key back makes the owner leave: leaveRoom scoped to other's generation 1
        // reaches otherPage.
        host.replace("takeover", ARGS, 10_000, () -> {}, g -> log.add("third " + g), failure("third"));
        idle();
        assertEquals("third 2", last(log));
        assertEquals("sdk.leaveRoom [" + scope(1, "page-1") + "]", last(otherPage.received));
        LifecycleHost gone = joined(new StandInPage(), "takeover-gone");
        // After the owner's page starts an unannounced load, another host can still take its key.
        gone.pageStarted();
        other.replace("takeover-gone", ARGS, 10_000, () -> {}, g -> log.add("after gone " + g), failure("after gone"));
        idle();
        assertEquals("after gone 2", last(log));

        // With set-up answering RoomFull, the takeover fails with that message and generation 3
        // never becomes current.
        page.answer("sdk.newWhiteSdk", ROOM_FULL);
        host.replace("takeover-2", ARGS, 10_000, () -> {}, g -> log.add("full " + g), failure("full"));
        idle();
        assertEquals("full RoomFull", last(log));
        assertFalse(host.current(3));

        host.invalidate();
        host.replace("takeover-3", ARGS, 10_000, () -> {}, g -> log.add("invalid " + g), failure("invalid"));
        idle();
        assertEquals("invalid HostInvalid", last(log));
    }

    @Test
    public void plainJoinBecomesActiveOrBlockedAndNamesItsRejection() {
        host.claim();
        idle();
        long g = host.admit(failure("first"));
        // A second admit while the first is still joining returns -1, and rejection names the
        // reason as Busy.
        assertEquals(-1, host.admit(failure("second")));
        assertEquals("Busy", host.rejection());
        assertTrue(host.continueJoin(g, failure("join")));
        assertTrue(host.finish(g, true));
        // finish answers false for a generation already finished, and the first result stands.
        assertFalse(host.finish(g, false));
        assertTrue(host.current(g));
        assertEquals(-1, host.admit(failure("third")));
        assertEquals("AlreadyJoined", host.rejection());

        LifecycleHost failed = new LifecycleHost(new StandInPage());
        failed.claim();
        // A failed plain join leaves the host refusing further admits.
        failed.finish(failed.admit(failure("failed")), false);
        assertEquals(-1, failed.admit(failure("again")));
        failed.invalidate();
        assertEquals("HostInvalid", failed.rejection());
        // Refusals do not call the failure passed in, so the log stays empty.
        assertEquals(List.of(), log);
    }

    @Test
    public void admitWaitsForATakeoverInFlight() {
        StandInPage ownerPage = new StandInPage();
        // The owner never answers leaveRoom, so the takeover stays in flight and an admit on the
        // taking host is refused as Busy.
        ownerPage.answer("sdk.leaveRoom", null);
        joined(ownerPage, "in-flight");
        host.claim();
        host.replace("in-flight", ARGS, 10_000, () -> {}, g -> log.add("start"), failure("fail"));
        idle();
        assertEquals(-1, host.admit(failure("join")));
        assertEquals("Busy", host.rejection());
    }

    @Test
    public void takeoverNotJoinedInTimeFailsAndLeaves() {
        // Set-up never answers, so the deadline decides: nothing at 999 ms, JoinTimeout at 1000,
        // then leaveRoom for the timed-out generation 1.
        page.answer("sdk.newWhiteSdk", null);
        host.claim();
        host.replace("timeout", ARGS, 1_000, () -> {}, g -> log.add("start"), failure("fail"));
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(List.of(), log);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("fail JoinTimeout"), log);
        assertEquals("sdk.leaveRoom [" + scope(1, "page-1") + "]", last(page.received));
    }

    @Test
    public void leaveClosesOnceAndReleasesTheKey() {
        joined(page, "leave");
        host.leave(promise("leave"));
        idle();
        assertEquals(List.of("leave then"), log);
        // Rejoins plainly as generation 2, which holds no key.
        host.admit(failure("rejoin"));
        LifecycleHost other = new LifecycleHost(new StandInPage());
        other.claim();
        other.replace("leave", ARGS, 10_000, () -> {}, g -> log.add("other " + g), failure("other"));
        idle();
        assertEquals(List.of("leave then", "other 1"), log);
        // Proves the leave went out once and that other's takeover of the key did not make host
        // leave the plain rejoin's generation 2.
        assertEquals(1, count(page.received, "sdk.leaveRoom [" + scope(1, "page-1") + "]"));
        assertEquals(0, count(page.received, "sdk.leaveRoom [" + scope(2, "page-1") + "]"));
    }

    @Test
    public void leavesShareOneCloseAndOlderOrIdleOnesAnswerAtOnce() {
        host.claim();
        // A leave with generation 0 on an idle host answers at once with closed set to true.
        host.leave(0, answer("idle"));
        long g = admitted(host);
        // Two leaves of the same generation share one leaveRoom, and a leave after the close gets
        // the same answer replayed.
        host.leave(g, answer("first"));
        host.leave(g, answer("second"));
        idle();
        host.leave(g, answer("replayed"));
        assertEquals(1, page.received.stream().filter(s -> s.startsWith("sdk.leaveRoom")).count());
        admitted(host);
        // A leave naming a generation older than the current one answers StaleScope.
        host.leave(g, answer("old"));
        assertEquals(List.of("idle {\"closed\":true}", "first {}", "second {}", "replayed {}",
                "old {\"__error\":{\"message\":\"StaleScope\"}}"), log);
    }

    @Test
    public void leaveErrorsBlockTimeOutAndCancelATakeover() {
        // An error answer to leaveRoom reaches the promise's catchEx, and the host then refuses
        // admits.
        page.answer("sdk.leaveRoom", "{\"__error\":{\"message\":\"Kicked\"}}");
        admitted(host);
        host.leave(promise("error"));
        idle();
        assertEquals(List.of("error Kicked"), log);
        assertEquals(-1, host.admit(failure("join")));

        StandInPage silent = new StandInPage();
        silent.answer("sdk.leaveRoom", null);
        LifecycleHost owner = joined(silent, "cancelled");
        LifecycleHost taking = new LifecycleHost(new StandInPage());
        taking.claim();
        taking.replace("cancelled", ARGS, 10_000, () -> {}, g -> log.add("start"), failure("takeover"));
        idle();
        // Leaving while the takeover waits cancels it and still reports success to the promise.
        taking.leave(promise("leave"));
        // The owner's leave is never answered, so within the twenty seconds it fails with
        // LeaveTimeout.
        owner.leave(1, answer("silent"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("error Kicked", "takeover Cancelled", "leave then",
                "silent {\"__error\":{\"message\":\"LeaveTimeout\"}}"), log);
    }

    @Test
    public void callCurrentScopesSdkCallsToGenerationZeroAndTheRestToTheSession() {
        long g = admitted(host);
        // Index 0 is the handshake, and admit sends nothing to the page. sdk.updateWindowManager
        // is scoped to generation 0, while sdk.hasBackgroundImage and room calls carry the
        // session's generation.
        host.callCurrent("sdk.updateWindowManager", null, answer("sdk"));
        host.callCurrent("sdk.hasBackgroundImage", null, answer("background"));
        host.callCurrent("room.setScale", ARGS, answer("room"));
        idle();
        assertEquals(List.of("sdk.updateWindowManager [" + scope(0, "page-1") + "]",
                "sdk.hasBackgroundImage [" + scope(g, "page-1") + "]",
                "room.setScale [" + scope(g, "page-1") + ",\"a\"]"), page.received.subList(1, 4));
        assertEquals(List.of("sdk {}", "background {}", "room {}"), log);
    }

    @Test
    public void bridgeScopesItsCallsAndGoesStaleWithItsGeneration() {
        long g = admitted(host);
        JsBridgeInterface bridge = host.bridge(g);
        // With no arguments, the scope becomes the only argument; scripts are wrapped in
        // window.__whiteRunScoped with the scope, and room.disconnect reaches the page as
        // sdk.leaveRoom.
        bridge.callHandler("room.setScale", answer("call"));
        bridge.evaluateJavascript("run()");
        bridge.callFocusView();
        bridge.addJavascriptObject(new Object(), "sdk");
        bridge.callHandler("room.disconnect", answer("disconnect"));
        idle();
        assertEquals(List.of("room.setScale [" + scope(g, "page-1") + "]",
                "script window.__whiteRunScoped({\"generation\":1,\"documentId\":\"page-1\"},function(){run()})",
                "focus", "object sdk", "sdk.leaveRoom [" + scope(g, "page-1") + "]"), page.received.subList(1, 6));
        // Once a newer generation is active, the old bridge answers calls with StaleScope and
        // drops scripts and focus calls, so received stays at six.
        admitted(host);
        bridge.callHandler("room.setScale", answer("stale"));
        bridge.evaluateJavascript("run()");
        bridge.callFocusView();
        assertEquals(6, page.received.size());
        assertEquals(List.of("call {}", "disconnect {}", "stale {\"__error\":{\"message\":\"StaleScope\"}}"), log);
    }

    @Test
    public void pageMessagesCountOnlyForThisDocumentAndGenerationAndMayOnlyBlockOrConfirmIdle() throws Exception {
        long g = admitted(host);
        // unwrap gives the value for this document at the current generation or 0. It gives
        // REJECTED for another generation, another document, or a message without a scope.
        assertEquals("v", host.unwrap(page.message(g, "v"), false));
        assertEquals("v", host.unwrap(page.message(0, "v"), false));
        assertSame(LifecycleHost.REJECTED, host.unwrap(page.message(g + 1, "v"), false));
        assertSame(LifecycleHost.REJECTED, host.unwrap("{\"scope\":{\"documentId\":\"page-9\",\"generation\":1},\"value\":\"v\"}", false));
        assertSame(LifecycleHost.REJECTED, host.unwrap("{\"value\":\"v\"}", false));
        // An idle state while a session is active is ignored, as AlreadyJoined shows.
        host.stateEvent(page.message(g, new JSONObject().put("state", "idle")));
        assertEquals("AlreadyJoined", host.rejection());
        host.leave(g, null);
        idle();
        // After the leave, a blocked state makes admit refuse, and an idle state allows it again
        // at g + 1.
        host.stateEvent(page.message(g, new JSONObject().put("state", "blocked")));
        assertEquals(-1, host.admit(failure("blocked")));
        host.stateEvent(page.message(g, new JSONObject().put("state", "idle")));
        assertEquals(g + 1, host.admit(failure("idle")));
    }

    @Test
    public void keptReloadAsksForTheNewDocumentSetsUpAgainAndDropsOldAnswers() {
        host.claim();
        host.configure(ARGS, () -> {});
        host.leave(admitted(host), null);
        idle();
        // Captured under page-1, so after the reload it must be rejected.
        String old = page.message(0, "v");
        host.callCurrent("sdk.updateWindowManager", null, answer("old page"));
        // prepareReload before the load keeps the host valid; pageStarted and pageFinished then
        // resend the handshake and the set-up with page-2's id.
        host.prepareReload();
        page.load();
        host.pageStarted();
        host.pageFinished();
        idle();
        assertEquals(List.of("sdk.getLifecycle []", "sdk.newWhiteSdk [" + scope(0, "page-2") + ",\"a\"]"),
                page.received.subList(page.received.size() - 2, page.received.size()));
        assertSame(LifecycleHost.REJECTED, host.unwrap(old, false));
        assertEquals("v", host.unwrap(page.message(0, "v"), false));
        // Made before any new join, this room call belongs to the left generation and is answered
        // StaleScope.
        host.callCurrent("room.setScale", null, answer("old generation"));
        host.admit(failure("join"));
        idle();
        assertEquals(List.of("old page {\"__error\":{\"message\":\"StaleScope\"}}",
                "old generation {\"__error\":{\"message\":\"StaleScope\"}}"), log);
    }

    @Test
    public void unannouncedNavigationOrReloadDuringOrAfterAFailedSessionInvalidates() {
        host.claim();
        idle();
        // Loading without prepareReload invalidates even an idle host.
        page.load();
        host.pageStarted();
        assertEquals("HostInvalid", host.rejection());

        LifecycleHost active = new LifecycleHost(new StandInPage());
        admitted(active);
        // prepareReload during an active session, or after a leave that failed, invalidates too.
        active.prepareReload();
        assertEquals("HostInvalid", active.rejection());

        StandInPage failing = new StandInPage();
        failing.answer("sdk.leaveRoom", ROOM_FULL);
        LifecycleHost failed = new LifecycleHost(failing);
        failed.leave(admitted(failed), null);
        idle();
        failed.prepareReload();
        assertEquals("HostInvalid", failed.rejection());
    }

    @Test
    public void invalidateFailsEverythingWaiting() {
        page.answer("sdk.newWhiteSdk", null);
        host.claim();
        host.replace("invalidate", ARGS, 10_000, () -> {}, g -> log.add("start"), failure("takeover"));
        idle();
        LifecycleHost joining = new LifecycleHost(new StandInPage());
        joining.claim();
        joining.admit(failure("join"));
        StandInPage silent = new StandInPage();
        silent.answer("sdk.leaveRoom", null);
        LifecycleHost leaving = new LifecycleHost(silent);
        leaving.leave(admitted(leaving), answer("leave"));
        // Invalidation fails each waiting takeover, plain join and leave with HostInvalid, each
        // through its own callback form, and later calls as well.
        host.invalidate();
        joining.invalidate();
        leaving.invalidate();
        host.callCurrent("room.setScale", null, answer("call"));
        assertEquals(List.of("takeover HostInvalid", "join HostInvalid", "leave {\"__error\":{\"message\":\"HostInvalid\"}}",
                "call {\"__error\":{\"message\":\"HostInvalid\"}}"), log);
    }
}
