package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result (its Google server can't be reached here): the
 * messaging token.
 */
public interface InstanceIdResult {
    String getToken();
}
