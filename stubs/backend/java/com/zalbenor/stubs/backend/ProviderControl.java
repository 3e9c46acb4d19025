/*
 * Stand-in for the app's backend, the provider's side (another machine in the real service): the
 * small control that runs and tests use to answer a choice, move the provider, advance the status
 * along the category's timeline, check the start PIN, send a quote, write in the chat and finish.
 * Each call works on the server's state under its lock; a call the state does not allow throws
 * IllegalStateException, an unknown code IllegalArgumentException.
 */
package com.zalbenor.stubs.backend;

import com.google.gson.JsonArray;
import com.zalbenor.stubs.backend.Assist.Req;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

public final class ProviderControl {

    private final Assist assist;
    private final SecureRandom random = new SecureRandom();

    ProviderControl(Assist assist) {
        this.assist = assist;
    }

    /** The chosen provider accepts (ACCEPTED, contact opens); returns the start PIN issued. */
    public String accept(String code) {
        synchronized (assist) {
            Req r = request(code, true);
            r.provider = r.chosen;
            r.chosen = null;
            r.status = "ACCEPTED";
            r.pin = String.format("%04d", random.nextInt(10000));
            place(r, r.provider.lat(), r.provider.lng(), 0);
            Assist.stamp(r, "accepted_at");
            return r.pin;
        }
    }

    /** The chosen provider declines; with no candidate left the request ends as NO_PROVIDER. */
    public void decline(String code) {
        synchronized (assist) {
            Req r = request(code, true);
            r.declined.add(r.chosen.id());
            r.chosen = null;
            if (assist.candidates(r).isEmpty()) {
                r.status = "NO_PROVIDER";
                r.payStatus = "NOT_CHARGED";
            }
        }
    }

    /** A location fix taken fixAgeSeconds ago (older than 120 s reads as stale). */
    public void move(String code, double latitude, double longitude, long fixAgeSeconds) {
        synchronized (assist) {
            Req r = request(code, false);
            if (!Assist.contactOpen(r)) throw new IllegalStateException("provider not on this job");
            place(r, latitude, longitude, fixAgeSeconds);
        }
    }

    /**
     * Moves to the next status of the category's timeline and returns it. Leaving ARRIVED needs
     * the verified PIN; the step into COMPLETED is finish(); CLOSED follows payment and rating.
     */
    public String advance(String code) {
        synchronized (assist) {
            Req r = request(code, false);
            List<String> timeline = Assist.TIMELINES.get(BackendServer.str(r.category, "flow"));
            int i = timeline.indexOf(r.status);
            if (i < 1 || i >= timeline.indexOf("COMPLETED")) throw new IllegalStateException("cannot advance " + r.status);
            if (timeline.get(i + 1).equals("COMPLETED")) {
                finish(code);
            } else if (r.status.equals("ARRIVED")) {
                if (!r.pinVerified) throw new IllegalStateException("start PIN not verified");
                Assist.stamp(r, "started_at");
            } else if (timeline.get(i + 1).equals("ARRIVED")) {
                place(r, r.oLat, r.oLng, 0);
                Assist.stamp(r, "arrived_at");
            }
            r.status = timeline.get(i + 1);
            return r.status;
        }
    }

    /** The provider types the PIN the customer shows (at the customer); true once it matched. */
    public boolean verifyPin(String code, String pin) {
        synchronized (assist) {
            Req r = atScene(code);
            r.pinVerified |= r.pin.equals(pin);
            return r.pinVerified;
        }
    }

    /** A quote for extra items (label to cents): new amount = current amount + items. Returns its id. */
    public long quote(String code, String reason, Map<String, Long> items) {
        synchronized (assist) {
            Req r = atScene(code);
            JsonArray list = new JsonArray();
            items.forEach((label, cents) -> list.add(BackendServer.o("label", label, "cents", cents)));
            long id = assist.nextId++;
            r.quotes.add(BackendServer.o("id", id, "status", "PENDING", "reason", reason, "items", list,
                    "previous_cents", r.current,
                    "new_cents", r.current + items.values().stream().mapToLong(Long::longValue).sum()));
            return id;
        }
    }

    /** A chat message from the provider (only while contact is open). */
    public void say(String code, String text) {
        synchronized (assist) {
            Req r = request(code, false);
            if (!Assist.contactOpen(r)) throw new IllegalStateException("chat closed");
            assist.message(r, text, false);
        }
    }

    /** Ends the service: COMPLETED at the current amount; cash is taken on the spot (PAID). */
    public void finish(String code) {
        synchronized (assist) {
            Req r = atScene(code);
            if (!r.pinVerified) throw new IllegalStateException("start PIN not verified");
            if (r.quotes.stream().anyMatch(q -> "PENDING".equals(BackendServer.str(q, "status")))) {
                throw new IllegalStateException("quote pending");
            }
            Assist.stamp(r, "started_at");
            Assist.stamp(r, "completed_at");
            r.status = "COMPLETED";
            r.finalCents = r.current;
            if ("CASH".equals(r.mode)) r.payStatus = "PAID";
        }
    }

    private static void place(Req r, double lat, double lng, long ageSeconds) {
        r.pLat = lat;
        r.pLng = lng;
        r.fixAt = System.currentTimeMillis() - ageSeconds * 1000;
    }

    private Req atScene(String code) {
        Req r = request(code, false);
        if (!Assist.AT_SCENE.contains(r.status)) throw new IllegalStateException("not at the customer");
        return r;
    }

    /** The request with a provider awaiting its answer (awaiting) or with one assigned. */
    private Req request(String code, boolean awaiting) {
        Req r;
        try {
            r = assist.find(code);
        } catch (BackendServer.Fail e) {
            throw new IllegalArgumentException("unknown request " + code);
        }
        if (awaiting ? r.chosen == null : r.provider == null) {
            throw new IllegalStateException(awaiting ? "no provider awaiting an answer" : "no provider assigned");
        }
        return r;
    }
}
