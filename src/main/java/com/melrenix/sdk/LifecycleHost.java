/*
 * Coordinates one web page's SDK session lifecycle over a JavaScript bridge. Each outgoing call is
 * tagged with the page's document id and a generation number, and replies whose tag no longer
 * matches are discarded. A session moves from idle through joining and active to closing, then
 * back to idle or to blocked; begin, finish, leave and finishLeave drive these moves under the
 * host's lock, and the generation rises on each join or reload so older replies turn stale. Work
 * issued before sdk.getLifecycle reports the document id is queued until the handshake completes.
 * Two static maps shared by all hosts tie each key to its owning host and its newest pending
 * replacement, and replace closes existing sessions before joining anew.
 */
package com.melrenix.sdk;

import android.os.Handler;
import android.os.Looper;

import com.melrenix.sdk.domain.Promise;
import com.melrenix.sdk.domain.SDKError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wendu.dsbridge.special.OnReturnValue;

public final class LifecycleHost {
    /** Returned by {@link #unwrap} when a message belongs to another document or generation. */
    public static final Object REJECTED = new Object();

    interface Pending { void fail(SDKError error); }
    interface Start { void run(long generation); }
    /**
     * A request to make this host the owner of key and join with sdkArgs. It stays live only while
     * waiting and registered both on the host and in the static map, and cancel or finish ends it
     * at most once.
     */
    private static final class Replacement {
        final LifecycleHost host;
        final String key;
        final Object[] sdkArgs;
        final long timeout;
        final Runnable bind;
        final Start start;
        final Pending fail;
        /**
         * Join generation returned by begin; passed to start on success.
         */
        long generation;
        boolean waiting = true;

        Replacement(LifecycleHost host, String key, Object[] sdkArgs, long timeout, Runnable bind,
                    Start start, Pending fail) {
            this.host = host;
            this.key = key;
            this.sdkArgs = sdkArgs;
            this.timeout = timeout;
            this.bind = bind;
            this.start = start;
            this.fail = fail;
        }

        /**
         * False once finished or cancelled, or once a newer request has replaced this one on
         * either the host or the key, which is how stale asynchronous steps in replace bail out.
         */
        boolean current() {
            return waiting && host.replacement == this && replacements.get(key) == this;
        }

        /**
         * Unregisters only where this object is still registered, so a successor's entries
         * survive, then reports Cancelled through fail.
         */
        void cancel() {
            if (!waiting) return;
            waiting = false;
            if (replacements.get(key) == this) replacements.remove(key);
            if (host.replacement == this) host.replacement = null;
            fail.fail(new SDKError("Cancelled"));
        }

        /**
         * Ignored unless still current. On success, records this host as the key's owner and hands
         * the join generation to start; otherwise forwards the error to fail.
         */
        void finish(SDKError error) {
            if (!current()) return;
            waiting = false;
            replacements.remove(key);
            host.replacement = null;
            if (error != null) fail.fail(error); else {
                owners.put(key, host);
                host.identity = key;
                start.run(generation);
            }
        }
    }

    private final JsBridgeInterface raw;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> ready = new ArrayList<>();
    /**
     * Static and shared by every host; an entry is removed after a clean close or when the owning
     * host is invalidated.
     */
    private static final Map<String, LifecycleHost> owners = new HashMap<>();
    /**
     * Static: the newest pending replacement per key, on any host.
     */
    private static final Map<String, Replacement> replacements = new HashMap<>();
    /**
     * While set, admit refuses plain joins and configure does not send.
     */
    private Replacement replacement;
    private String identity;
    private Object[] sdkInitArgs;
    private String documentId;
    /**
     * Raised by every begin and every prepareReload; replies scoped to an older nonzero generation
     * are rejected.
     */
    private long generation;
    private String state = "idle";
    /**
     * Failure callback of the join in progress, cleared by finish, leave or the join timeout so it
     * fires at most once.
     */
    private Pending pending;
    /**
     * closing collects leave callbacks while sdk.leaveRoom is in flight; closeResult caches the
     * outcome for later leave calls on the same generation.
     */
    private List<OnReturnValue<String>> closing;
    private String closeResult;
    private boolean initialized;
    /**
     * Set between prepareReload and pageFinished so only a reload announced through prepareReload
     * triggers a new handshake.
     */
    private boolean reloading;
    private boolean invalid;

    LifecycleHost(JsBridgeInterface raw) { this.raw = raw; }

    /**
     * The handshake runs once per host; later calls return at once.
     */
    synchronized void claim() {
        if (initialized) return;
        initialized = true;
        handshake(false);
    }

    /**
     * Keeps args for resending after a reload, and sends them right away, with generation 0 scope,
     * only when no session or replacement is under way.
     */
    void configure(Object[] args, Runnable bind) {
        sdkInitArgs = args;
        if ("idle".equals(state) && replacement == null) {
            bind.run();
            send(0, "sdk.newWhiteSdk", args, null);
        }
    }

    /**
     * All steps run on the main looper: register next, cancel older requests, close this host's
     * session, close the key's previous owner's session, begin a join with timeout, then send
     * sdk.newWhiteSdk and finish next with its result. Each asynchronous step rechecks
     * next.current(), so a later replace or cancel stops the chain.
     */
    void replace(String key, Object[] args, long timeout, Runnable bind, Start start, Pending fail) {
        handler.post(() -> {
            Replacement next = new Replacement(this, key, args, timeout, bind, start, fail);
            Replacement previous = replacements.put(key, next);
            Replacement local = replacement;
            replacement = next;
            // An earlier request for the same key, possibly on another host, is cancelled; so is
            // this host's own earlier request for another key, skipped when both are the same
            // object so it is not cancelled twice.
            if (previous != null) previous.cancel();
            if (local != null && local != previous) local.cancel();
            if (!next.current()) return;
            if (invalid) { next.finish(new SDKError("HostInvalid")); return; }
            // Closes whatever session this host holds; an idle host answers closed at once.
            leave(generation, closeResult -> {
                if (!next.current()) return;
                SDKError closeError = SDKError.promiseError(closeResult);
                if (closeError != null) { next.finish(closeError); return; }
                // Runs once the previous owner of this key has left its room.
                OnReturnValue<String> bindBridge = o -> {
                    if (!next.current()) return;
                    SDKError error = SDKError.promiseError(o);
                    if (error != null) { next.finish(error); return; }
                    // A join timeout fails next through next::finish; -1 means the host was not
                    // idle, and rejection names the reason.
                    next.generation = begin(next::finish, next.timeout);
                    if (next.generation < 0) { next.finish(new SDKError(rejection())); return; }
                    owners.put(key, this);
                    identity = key;
                    // Storing the new arguments means a later reload resends them.
                    next.bind.run(); sdkInitArgs = next.sdkArgs;
                    whenReady(() -> {
                        if (!next.current() || !current(next.generation)) return;
                        // Sent with generation 0 scope, which unwrap accepts at any generation;
                        // the two checks still drop the result if the session has moved on.
                        send(0, "sdk.newWhiteSdk", next.sdkArgs, (String result) -> {
                            if (!next.current() || !current(next.generation)) return;
                            SDKError err = SDKError.promiseError(result);
                            // On error the join is first marked failed through finish(g, false);
                            // next.finish then either reports the error or, with null, takes the
                            // ownership path and calls start.
                            if (err != null) finish(next.generation, false); next.finish(err);
                        });
                    });
                };
                // If another host owns the key, the bridge step waits for that host's leave
                // result; otherwise it proceeds with an empty success object.
                LifecycleHost old = owners.get(key);
                if (old != null && old != this) old.leave(old.generation, bindBridge);
                else bindBridge.onValue("{}");
            });
        });
    }

    /**
     * The reply must carry a value field holding JSON text with documentId; any parse failure
     * invalidates the host.
     */
    private void handshake(boolean resend) {
        raw.callHandler("sdk.getLifecycle", o -> {
            List<Runnable> queued;
            synchronized (this) {
                if (invalid) return;
                try {
                    JSONObject outer = o instanceof JSONObject j ? j : new JSONObject(String.valueOf(o));
                    JSONObject inner = new JSONObject(outer.getString("value"));
                    documentId = inner.getString("documentId");
                } catch (Exception ignored) { invalidate(); return; }
                // Queued actions are copied and run outside the lock, after the optional resend,
                // so they go out under the new document id.
                queued = new ArrayList<>(ready); ready.clear();
            }
            if (resend && sdkInitArgs != null) send(0, "sdk.newWhiteSdk", sdkInitArgs, null);
            for (Runnable r : queued) r.run();
        });
    }

    /**
     * Plain joins are refused while a replacement is pending so they cannot overtake it.
     */
    synchronized long admit(Pending fail) {
        return replacement != null ? -1 : begin(fail, null);
    }

    /**
     * Returns the new generation or -1. Example: idle at generation 3, the state becomes joining
     * and 4 is returned; if generation 4 is still joining with a pending callback when the timeout
     * fires, that callback gets JoinTimeout and the session is left.
     */
    private synchronized long begin(Pending fail, Long timeout) {
        if (invalid || !"idle".equals(state)) return -1;
        state = "joining";
        // Clearing closing and closeResult makes a leave on the new generation start a fresh close
        // rather than reuse the old result.
        long g = ++generation; pending = fail; closing = null; closeResult = null;
        if (timeout != null) handler.postDelayed(() -> {
            Pending p;
            synchronized (this) { if (generation != g || pending == null || !"joining".equals(state)) return; state = "closing"; p = pending; pending = null; }
            p.fail(new SDKError("JoinTimeout")); leave(g, null);
        }, timeout);
        return g;
    }

    /**
     * Swaps the failure callback only while the join for generation g is live and still pending.
     */
    synchronized boolean continueJoin(long g, Pending fail) {
        if (!current(g) || pending == null) return false;
        pending = fail;
        return true;
    }

    synchronized String rejection() {
        return invalid ? "HostInvalid" : "active".equals(state) ? "AlreadyJoined" : "Busy";
    }

    /**
     * Settles the pending join at most once; a failure does not overwrite idle or closing, which
     * leave or the timeout already set.
     */
    synchronized boolean finish(long g, boolean ok) {
        if (invalid || g != generation || pending == null) return false;
        pending = null;
        if (ok) state = "active"; else if (!"idle".equals(state) && !"closing".equals(state)) state = "blocked";
        return true;
    }

    /**
     * True only for the live generation g while it is joining or active.
     */
    synchronized boolean current(long g) { return !invalid && generation == g && ("joining".equals(state) || "active".equals(state)); }

    private synchronized Map<String, Object> scope(long g) {
        Map<String, Object> out = new HashMap<>();
        out.put("documentId", documentId);
        out.put("generation", g);
        return out;
    }

    // Queues work until the page has reported its document id.
    private void whenReady(Runnable action) {
        synchronized (this) {
            if (invalid) return;
            if (documentId == null) { ready.add(action); return; }
        }
        action.run();
    }

    /**
     * Prepends a JSON object holding __whiteScope with documentId and generation to args; g 0
     * marks a call not tied to a session. The callback gets the unwrapped value, or a StaleScope
     * error when the reply's scope no longer matches.
     */
    private <T> void send(long g, String method, Object[] args, OnReturnValue<T> callback) {
        whenReady(() -> {
            Map<String, Object> marker = new HashMap<>();
            marker.put("__whiteScope", scope(g));
            Object[] params = new Object[(args == null ? 0 : args.length) + 1];
            params[0] = new JSONObject(marker);
            if (args != null) System.arraycopy(args, 0, params, 1, args.length);
            @SuppressWarnings("unchecked")
            OnReturnValue<Object> cb = callback == null ? null : o -> {
                o = unwrap(o, false);
                if (o == REJECTED) { ((OnReturnValue<Object>) callback).onValue(error("StaleScope")); return; }
                ((OnReturnValue<Object>) callback).onValue(o);
            };
            raw.callHandler(method, params, cb);
        });
    }

    private static String error(String message) { return "{\"__error\":{\"message\":\"" + message + "\"}}"; }

    /**
     * A stale generation gets StaleScope; otherwise the cached result, a queued wait, an immediate
     * closed answer when idle, or a new close. Starting a close cancels any pending join and races
     * sdk.leaveRoom against a 20-second timeout.
     */
    synchronized void leave(long g, OnReturnValue<String> callback) {
        if (invalid || g != generation) { if (callback != null) callback.onValue(error("StaleScope")); return; }
        if (closeResult != null) { if (callback != null) callback.onValue(closeResult); return; }
        if (closing != null) { if (callback != null) closing.add(callback); return; }
        if ("idle".equals(state)) { if (callback != null) callback.onValue("{\"closed\":true}"); return; }
        state = "closing"; closing = new ArrayList<>(); if (callback != null) closing.add(callback);
        Pending p = pending; pending = null; if (p != null) p.fail(new SDKError("Cancelled"));
        handler.postDelayed(() -> finishLeave(g, error("LeaveTimeout")), 20_000);
        send(g, "sdk.leaveRoom", null, (String value) -> finishLeave(g, value));
    }

    /**
     * Only the first of the reply and the timeout counts for a generation; an error result leaves
     * the state blocked.
     */
    private synchronized void finishLeave(long g, String value) {
        if (g != generation || closeResult != null) return;
        closeResult = value;
        state = SDKError.promiseError(value) == null ? "idle" : "blocked";
        // Short of invalidation, the key is released only after a clean close and only if this host
        // still owns it, so a newer owner keeps its entry.
        if ("idle".equals(state) && identity != null && owners.get(identity) == this) owners.remove(identity);
        List<OnReturnValue<String>> callbacks = closing; closing = null;
        if (callbacks != null) for (OnReturnValue<String> callback : callbacks) callback.onValue(value);
    }

    /**
     * Example: at generation 4, scope generation 4 or 0 passes and 3 is rejected; a different
     * documentId, an invalid host or malformed JSON are rejected too. A JSON null value comes back
     * as Java null.
     */
    public synchronized Object unwrap(Object message, boolean event) {
        try {
            JSONObject root = message instanceof JSONObject j ? j : new JSONObject(String.valueOf(message));
            JSONObject scope = root.getJSONObject("scope");
            if (invalid || !scope.getString("documentId").equals(documentId)) return REJECTED;
            long g = scope.getLong("generation");
            // Generation 0 marks messages that are not tied to a room session.
            if (g != 0 && g != generation) return REJECTED;
            Object value = root.opt("value");
            return value == JSONObject.NULL ? null : value;
        } catch (Exception ignored) { return REJECTED; }
    }

    /**
     * The page may only set the state to blocked, or back to idle after a close that succeeded;
     * other reported states are ignored.
     */
    public synchronized void stateEvent(Object message) {
        Object value = unwrap(message, false);
        if (!(value instanceof JSONObject object) || invalid) return;
        String next = object.optString("state", state);
        if ("blocked".equals(next) || ("idle".equals(next) && closeResult != null && SDKError.promiseError(closeResult) == null))
            state = next;
    }

    /**
     * A page load after the handshake that prepareReload did not announce makes the host unusable.
     */
    public synchronized void pageStarted() {
        if (documentId != null) invalidate();
    }

    /**
     * A reload is allowed only when idle and, unless generation is still 0, after a successful
     * close; otherwise the host is invalidated. Clearing documentId and raising generation makes
     * old-page replies stale and queues new work until pageFinished's handshake resends
     * sdkInitArgs.
     */
    synchronized void prepareReload() {
        if (documentId == null || invalid) return;
        if (!"idle".equals(state) || (generation > 0 && (closeResult == null || SDKError.promiseError(closeResult) != null))) { invalidate(); return; }
        documentId = null; generation++; ready.clear(); closeResult = null; closing = null; reloading = true;
    }

    synchronized void pageFinished() {
        if (!reloading || invalid) return;
        reloading = false; handshake(true);
    }

    public synchronized void invalidate() {
        if (invalid) return;
        // Permanent: everything waiting fails with HostInvalid, and a key this host owns is released.
        invalid = true; state = "blocked"; ready.clear();
        if (identity != null && owners.get(identity) == this) owners.remove(identity);
        if (replacement != null) replacement.finish(new SDKError("HostInvalid"));
        Pending p = pending; pending = null; if (p != null) p.fail(new SDKError("HostInvalid"));
        if (closing != null) { List<OnReturnValue<String>> callbacks = closing; closing = null; for (OnReturnValue<String> callback : callbacks) callback.onValue(error("HostInvalid")); }
    }

    /**
     * Cancels this host's pending replacement and leaves the current generation; promise, if
     * given, resolves with a new Object or rejects with the close error.
     */
    void leave(Promise<Object> promise) {
        handler.post(() -> {
            if (replacement != null) replacement.cancel();
            leave(generation, value -> {
                if (promise == null) return;
                SDKError error = SDKError.promiseError(value);
                if (error == null) promise.then(new Object()); else promise.catchEx(error);
            });
        });
    }

    <T> void callCurrent(String method, Object[] args, OnReturnValue<T> callback) {
        // Calls starting with sdk., except the two background image calls, go out with generation
        // 0 and so survive session changes; all others bind to the current generation.
        long g; synchronized (this) {
            if (invalid) { if (callback != null) ((OnReturnValue<Object>) callback).onValue(error("HostInvalid")); return; }
            if (method.equals("sdk.newWhiteSdk")) sdkInitArgs = args;
            g = method.startsWith("sdk.") && !method.equals("sdk.hasBackgroundImage") && !method.equals("sdk.reloadBackgroundImage") ? 0 : generation;
        }
        send(g, method, args, callback);
    }

    /**
     * Returns a bridge whose calls stay tied to generation g.
     */
    JsBridgeInterface bridge(long g) { return new ScopedBridge(g); }

    final class ScopedBridge implements JsBridgeInterface {
        private final long g;
        ScopedBridge(long g) { this.g = g; }
        /**
         * Unlike current(g), does not look at the session state.
         */
        boolean valid() { synchronized (LifecycleHost.this) { return !invalid && generation == g; } }
        @Override public void addJavascriptObject(Object object, String namespace) { raw.addJavascriptObject(object, namespace); }
        @Override public <T> void callHandler(String method, Object[] args, OnReturnValue<T> callback) {
            // Disconnect and stop become a leave of generation g, using the same close
            // bookkeeping; other calls get StaleScope once g is no longer the live session.
            if (method.equals("room.disconnect") || method.equals("player.stop")) { leave(g, value -> { if (callback != null) ((OnReturnValue<Object>) callback).onValue(value); }); return; }
            if (!current(g)) { if (callback != null) ((OnReturnValue<Object>) callback).onValue(error("StaleScope")); return; }
            if (method.equals("sdk.newWhiteSdk")) sdkInitArgs = args;
            send(g, method, args, callback);
        }
        @Override public <T> void callHandler(String method, OnReturnValue<T> callback) { callHandler(method, null, callback); }
        @Override public void callHandler(String method, Object[] args) { callHandler(method, args, null); }
        @Override public void evaluateJavascript(String script) {
            if (!current(g)) return;
            // The script runs inside window.__whiteRunScoped with the scope JSON, tying it to this
            // document and generation.
            raw.evaluateJavascript("window.__whiteRunScoped(" + Utils.toJson(scope(g)) + ",function(){" + script + "})");
        }
        @Override public void callFocusView() { if (current(g)) raw.callFocusView(); }
    }
}
