package com.google.firebase.auth;

/**
 * Test-only sign-in: the stand-in signs nobody in, so tests set the user here.
 */
public class SessaoTeste {
    public static void entrar(String uid) { FirebaseAuth.getInstance().usuarioAtual = new FirebaseUser(uid); }

    public static void sair() { FirebaseAuth.getInstance().usuarioAtual = null; }
}
