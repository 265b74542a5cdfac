/*
 * Immutable bundle of a queued call, the manager's sequence number when it was queued, and the
 * submitting client's settings.
 */
package app.apiclient;

import api.ClientSettings;

public final class PendingCall {
    public final int sequence;
    public final ApiCallBase operation;
    public final ClientSettings owner;

    public PendingCall(ApiCallBase operation, int sequence, ClientSettings owner) {
        this.operation = operation;
        this.sequence = sequence;
        this.owner = owner;
    }
}
