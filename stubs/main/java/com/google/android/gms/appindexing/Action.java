/*
 * Stand-in for Google Play services' App Indexing Action, which no registry here serves: a builder
 * that keeps nothing.
 */
package com.google.android.gms.appindexing;

public class Action {

    public static final String TYPE_VIEW = "view";
    public static final String STATUS_TYPE_COMPLETED = "completed";

    public static class Builder {
        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
