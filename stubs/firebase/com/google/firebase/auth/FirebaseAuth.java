// Stand-in for the Firebase SDK class FirebaseAuth: nobody is signed in.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instancia;

    // Sign-in happens elsewhere; only test code in this package sets it.
    FirebaseUser usuarioAtual;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instancia == null) instancia = new FirebaseAuth();
        return instancia;
    }

    public FirebaseUser getCurrentUser() {
        return usuarioAtual;
    }
}
