// Stand-in for a Firebase Realtime Database error: the read could not be made.
package com.google.firebase.database;

public class DatabaseError {
}
