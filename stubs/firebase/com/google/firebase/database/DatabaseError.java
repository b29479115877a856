// Stand-in for the Firebase SDK class DatabaseError: the in-memory tree never fails, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
