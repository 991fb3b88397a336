// Stand-in for Firebase Instance ID's result; the app reads none of its members.
package com.google.firebase.iid;

public interface InstanceIdResult {
}
