/*
 * Stand-in for the ads SDK's AdRequest, which no registry here serves: a request holds nothing,
 * and its Builder takes the calls that the app makes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Both setters ignore their argument, whereas the SDK's Builder records them on the
         * request.
         */
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
