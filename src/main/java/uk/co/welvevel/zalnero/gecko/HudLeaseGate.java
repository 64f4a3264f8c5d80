/*
 * Decides whether one message port on a session may exchange bounded messages, and issues
 * correlation ids for requests awaiting replies. Shared state is an epoch, an owner generation,
 * the committed URL, a random nonce and the loaded, committed and ready flags. A port passes
 * connect only with a matching Proof, then configure with the current epoch, owner and nonce; only
 * after that do accept and reply succeed. Every epoch bump from navigate, renew, invalidate or
 * replaceOwner clears the port, nonce and pending ids, so tokens taken earlier stop matching.
 * Queue is a separate thread-safe FIFO of text messages, capped by count and total UTF-8 size.
 */
package uk.co.welvevel.zalnero.gecko;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.mozilla.geckoview.WebExtension;

final class HudLeaseGate {
    static final int MAX_BYTES = 65_536;
    static final int MAX_PENDING = 64;
    private final SecureRandom random = new SecureRandom();
    final Object session; final String extension, location, version, pin;
    long owner, epoch = 1, correlation; String url = "", nonce = "";
    boolean loaded, committed, ready; Object port;
    final Map<Long, Object> pending = new LinkedHashMap<>();
    HudLeaseGate(Object session, String extension, String location, String version, String pin, long owner) {
        // The pin must be exactly 64 lowercase hex characters, and owner generations start at 1 or
        // higher.
        if (session == null || owner < 1 || pin == null || !pin.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        this.session = session; this.extension = extension; this.location = location; this.version = version; this.pin = pin; this.owner = owner;
    }
    void navigate(String value) { invalidate(); url = value; }
    /**
     * Unlike invalidate, this keeps loaded, committed and url, so the same page can reconnect
     * under a new epoch.
     */
    void renew() { epoch++; ready = false; port = null; nonce = ""; pending.clear(); }
    void invalidate() { epoch++; ready = loaded = committed = false; port = null; nonce = ""; pending.clear(); }
    /**
     * Generations must strictly grow: with owner 3, passing 3 throws, while passing 4 is accepted
     * and also ends the current lease.
     */
    void replaceOwner(long value) { if (value <= owner) throw new IllegalArgumentException("Owner generations must increase."); owner = value; invalidate(); }
    /**
     * The session is compared by identity, and url must equal the value last set by navigate.
     */
    boolean proves(Proof value) { return value != null && value.session == session && value.builtIn && value.extension.equals(extension) && value.location.equals(location) && value.version.equals(version) && value.top && value.environment == WebExtension.MessageSender.ENV_TYPE_EXTENSION && value.url.equals(url) && committed; }
    /**
     * The nonce is 32 random bytes as 64 lowercase hex characters, and ready is cleared, so
     * configure must run again for this port.
     */
    boolean connect(Proof value, Object candidate) { if (!proves(value) || candidate == null) return false; port = candidate; ready = false; pending.clear(); byte[] bytes = new byte[32]; random.nextBytes(bytes); StringBuilder hex = new StringBuilder(); for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 255)); nonce = hex.toString(); return true; }
    boolean current(Object candidate, long epochValue, long ownerValue, String nonceValue) { return loaded && committed && ready && port == candidate && epoch == epochValue && owner == ownerValue && nonce.equals(nonceValue); }
    /**
     * Same checks as current except ready, which this call is the one to set.
     */
    boolean configure(Object candidate, long epochValue, long ownerValue, String nonceValue) { if (!loaded || !committed || port != candidate || epoch != epochValue || owner != ownerValue || !nonce.equals(nonceValue)) return false; ready = true; return true; }
    /**
     * Returns 0 on rejection, so valid ids start at 1. The counter is not reset by renew or
     * invalidate, so an old id is not issued again. At most 64 requests may wait.
     */
    long accept(Object candidate, int bytes) { if (!current(candidate, epoch, owner, nonce) || bytes < 1 || bytes > MAX_BYTES || pending.size() >= MAX_PENDING) return 0; pending.put(++correlation, candidate); return correlation; }
    /**
     * Removing the id makes each reply count once; a second reply with the same id, or an id
     * issued to an earlier port, returns false.
     */
    boolean reply(long value, long epochValue, long ownerValue) { return current(port, epochValue, ownerValue, nonce) && pending.remove(value) == port; }

    static final class Proof {
        final Object session; final String extension, location, version, url; final boolean builtIn, top; final int environment;
        Proof(Object session, String extension, String location, String version, String url, boolean builtIn, boolean top, int environment) { this.session = session; this.extension = extension; this.location = location; this.version = version; this.url = url; this.builtIn = builtIn; this.top = top; this.environment = environment; }
    }

    static final class Queue {
        private int bytes; private final ArrayDeque<String> values = new ArrayDeque<>();
        /**
         * Each message must be 1 to BrowserProtocol.MAX_TEXT UTF-8 bytes, with at most 128 queued
         * and 131072 bytes in total. The running byte total is kept equal to the sum over queued
         * messages.
         */
        boolean offer(String message) { synchronized (this) { int size = message.getBytes(StandardCharsets.UTF_8).length; if (size < 1 || size > BrowserProtocol.MAX_TEXT || bytes + size > 131_072 || values.size() >= 128) return false; values.add(message); bytes += size; return true; } }
        synchronized String poll() { String message = values.poll(); if (message != null) bytes -= message.getBytes(StandardCharsets.UTF_8).length; return message; }
        synchronized void clear() { values.clear(); bytes = 0; }
    }
}
