// Stand-in for a Firebase Auth user: uid (V0), anonymous flag (W0) and display name.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String displayName;
    private final boolean anonymous;

    public FirebaseUser(String uid, String displayName, boolean anonymous) {
        this.uid = uid;
        this.displayName = displayName;
        this.anonymous = anonymous;
    }

    public String V0() {
        return uid;
    }

    public boolean W0() {
        return anonymous;
    }

    public String getDisplayName() {
        return displayName;
    }
}
