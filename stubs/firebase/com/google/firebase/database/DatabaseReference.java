// Stand-in for the Firebase SDK class DatabaseReference: a path in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase banco;
    final List<String> caminho;

    DatabaseReference(FirebaseDatabase banco, List<String> caminho) {
        this.banco = banco;
        this.caminho = Collections.unmodifiableList(caminho);
    }

    // "a/b" goes two levels down, as in the SDK
    public DatabaseReference child(String nome) {
        List<String> novo = new ArrayList<>(caminho);
        for (String parte : nome.split("/")) {
            if (!parte.isEmpty()) novo.add(parte);
        }
        return new DatabaseReference(banco, novo);
    }

    public DatabaseReference push() {
        return child(banco.novaChave());
    }

    public void setValue(Object valor) {
        banco.gravar(caminho, valor);
    }

    public ValueEventListener addValueEventListener(ValueEventListener ouvinte) {
        banco.adicionarOuvinte(this, ouvinte);
        return ouvinte;
    }
}
