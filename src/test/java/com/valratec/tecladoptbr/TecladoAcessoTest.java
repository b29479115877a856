/*
 * Tests how the account status decides what the keyboard offers, by reading
 * teclado.statusUsuarioFirebase, the latest toast, the stored device list or the modo_ia
 * preference after the keyboard opens. Most cases first seed a user with entrarComo. Each test
 * writes the user node, any extra devices and preferences before calling abrirTeclado, because the
 * assertions that follow expect the status to be settled by then.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** K1: the account gate and the device limit. */
public class TecladoAcessoTest extends BaseTeclado {

    @Test
    public void semUsuarioOTecladoPedeCadastro() {
        abrirTeclado();
        assertEquals("deslogado", teclado.statusUsuarioFirebase);
        assertEquals("Faça o cadastro no aplicativo para usar o teclado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void membroRegistraOAparelhoDentroDoLimite() {
        // Registration is checked by counting the children under
        // usuarios/<uid>/aparelhos_registrados once the keyboard has opened.
        String uid = entrarComo("Membro ", 1);
        abrirTeclado();
        assertEquals("membro", teclado.statusUsuarioFirebase);
        assertEquals(1, contarAparelhos(uid));
    }

    @Test
    public void vipAlemDoLimiteVoltaAoGratisSemModoIa() {
        String uid = entrarComo("vip", 1);
        // A second device pushed under the same user before opening puts the account past its
        // limit, so the expected result is a fall back to "free" even though the stored tier is
        // vip.
        FirebaseDatabase.getInstance().getReference("usuarios").child(uid).child("aparelhos_registrados").push().setValue("outro-aparelho");
        prefs.edit().putBoolean("modo_ia", true).apply();
        abrirTeclado();
        assertEquals("free", teclado.statusUsuarioFirebase);
        // The default of true in getBoolean means this only passes if modo_ia was written false,
        // not merely removed.
        assertFalse(prefs.getBoolean("modo_ia", true));
    }

    @Test
    public void bloqueadoEsconde() {
        entrarComo("banned", 1);
        prefs.edit().putBoolean("modo_ia", true).apply();
        abrirTeclado();
        assertEquals("bloqueado", teclado.statusUsuarioFirebase);
        assertFalse(prefs.getBoolean("modo_ia", true));
    }

    @Test
    public void usuarioSemNoFicaDeslogado() {
        // A null first argument must end in the same signed-out status as having no user at all.
        entrarComo(null, 0);
        abrirTeclado();
        assertEquals("deslogado", teclado.statusUsuarioFirebase);
    }

    private static long contarAparelhos(String uid) {
        // A one-element array lets the anonymous listener write the count, and -1 remains if no
        // callback ran before the return.
        final long[] n = {-1};
        // The count is read right after registering the listener, so it is only meaningful if the
        // snapshot is delivered during addValueEventListener; otherwise -1 comes back and the
        // caller's assertion fails.
        FirebaseDatabase.getInstance().getReference("usuarios").child(uid).child("aparelhos_registrados").addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { n[0] = s.getChildrenCount(); }
            public void onCancelled(DatabaseError e) { }
        });
        return n[0];
    }
}
