// Stand-in for the user-consent service's request parameters.
package userconsent;

public final class RequestParams {

    public static final class Builder {

        public Builder setRestricted(boolean restricted) {
            return this;
        }

        public Builder setSettings(ConsentSettings settings) {
            return this;
        }

        public RequestParams build() {
            return new RequestParams();
        }
    }
}
