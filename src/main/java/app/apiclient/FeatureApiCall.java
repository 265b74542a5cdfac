/*
 * Abstract API call that also reports, per request, whether it is supported and which features it
 * requires.
 */
package app.apiclient;

import common.Feature;

public abstract class FeatureApiCall extends ApiCallBase {
    public FeatureApiCall(int callKind) {
        super(callKind);
    }

    public abstract boolean isSupported(ApiClientRequest request);

    public abstract Feature[] getRequiredFeatures(ApiClientRequest request);
}
