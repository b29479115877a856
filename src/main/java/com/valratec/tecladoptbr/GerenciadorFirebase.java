/*
 * Reads the signed-in user's node under "usuarios" in the realtime database and reports a status
 * string plus a flag telling the caller to fall back to the free tier. The listener is registered
 * with addValueEventListener, so onDataChange runs on the first read and again on each later
 * change to that node, and each run calls the callback. For paid statuses it applies a per-account
 * device limit by listing and pushing the given androidId under "aparelhos_registrados". When the
 * account is blocked or over its device limit, modo_ia is also set to false in the "ConfigTeclado"
 * preferences. With no signed-in user, a cancelled read or an exception while setting up, the
 * result is "deslogado" with false.
 */
package com.valratec.tecladoptbr;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class GerenciadorFirebase {

    /**
     * Receives the normalized status and whether the caller must drop back to the free mode; may
     * be called many times per registration.
     */
    public interface FirebaseStatusCallback {
        void onStatusChanged(String novoStatus, boolean forcarVoltarParaFree);
    }

    public static void inicializarEVerificar(String androidId, Context context, FirebaseStatusCallback callback) {
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();

            // Without a signed-in user no listener is added and the callback fires once,
            // synchronously.
            if (auth.getCurrentUser() != null) {
                String uid = auth.getCurrentUser().getUid();
                DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("usuarios").child(uid);

                databaseRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Valor padrão é "deslogado" caso não exista nó de usuário
                        String statusFirebase = "deslogado";
                        boolean forcarVoltarParaFree = false;

                        if (snapshot.exists()) {
                            // A node without a "status" child counts as "free"; values are trimmed
                            // and lower-cased, so " VIP_Ouro " becomes "vip_ouro".
                            statusFirebase = snapshot.child("status").exists() ?
                                    snapshot.child("status").getValue().toString().trim().toLowerCase() : "free";

                            // Both spellings are reported as "bloqueado", so callers compare
                            // against one value.
                            if (statusFirebase.equals("bloqueado") || statusFirebase.equals("banned")) {
                                forcarVoltarParaFree = true;
                                statusFirebase = "bloqueado";
                                context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE).edit().putBoolean("modo_ia", false).apply();
                            } else if (statusFirebase.contains("vip") || statusFirebase.contains("premium") || statusFirebase.contains("membro")) {

                                // Statuses reach this branch when they merely contain vip, premium
                                // or membro; the limit defaults to 1 device when absent and is
                                // read as an integer.
                                long limiteAparelhos = snapshot.child("limite_dispositivos").exists() ?
                                        ((Long) snapshot.child("limite_dispositivos").getValue()).longValue() : 1L;

                                DataSnapshot nodeAparelhos = snapshot.child("aparelhos_registrados");
                                long qtdeAparelhosAtuais = nodeAparelhos.getChildrenCount();

                                boolean aparelhoJaRegistrado = false;
                                // Entries are keyed by push IDs, so the device is matched by value
                                // with a linear scan.
                                for (DataSnapshot ap : nodeAparelhos.getChildren()) {
                                    if (ap.getValue() != null && androidId.equals(ap.getValue().toString())) {
                                        aparelhoJaRegistrado = true;
                                        break;
                                    }
                                }

                                if (!aparelhoJaRegistrado) {
                                    // Example with limit 2: one other device stored, this one new,
                                    // so 1 < 2 and it is pushed; that write changes the watched
                                    // node, the listener fires again and the next run finds the
                                    // device already registered.
                                    if (qtdeAparelhosAtuais < limiteAparelhos) {
                                        snapshot.getRef().child("aparelhos_registrados").push().setValue(androidId);
                                    } else {
                                        // Example: limit 1 with one other device stored gives 1 <
                                        // 1 false, so status is reported as "free" and AI mode is
                                        // switched off locally.
                                        forcarVoltarParaFree = true;
                                        statusFirebase = "free";
                                        context.getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE).edit().putBoolean("modo_ia", false).apply();
                                    }
                                }
                            }
                        }

                        // Paid statuses that pass the device check are reported as read,
                        // lower-cased, with the flag false.
                        if (callback != null) callback.onStatusChanged(statusFirebase, forcarVoltarParaFree);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        // Em caso de erro na leitura, o padrão é "deslogado"
                        if (callback != null) callback.onStatusChanged("deslogado", false);
                    }
                });
            } else {
                // Retorna "deslogado" se não houver usuário autenticado
                if (callback != null) callback.onStatusChanged("deslogado", false);
            }
        } catch (Exception e) {
            // Only exceptions raised while obtaining the instances or adding the listener land
            // here; the listener methods run later, outside this try.
            if (callback != null) callback.onStatusChanged("deslogado", false);
        }
    }
}
