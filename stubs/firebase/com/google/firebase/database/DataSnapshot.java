// Stand-in for the Firebase SDK class DataSnapshot: a node's value at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    // null when the node is missing; a Map for a node with children
    private final Object valor;

    DataSnapshot(DatabaseReference ref, Object valor) {
        this.ref = ref;
        this.valor = valor;
    }

    public boolean exists() {
        return valor != null;
    }

    public DataSnapshot child(String nome) {
        DatabaseReference filho = ref.child(nome);
        Object v = valor;
        for (int i = ref.caminho.size(); i < filho.caminho.size(); i++) {
            v = (v instanceof Map) ? ((Map<?, ?>) v).get(filho.caminho.get(i)) : null;
        }
        return new DataSnapshot(filho, v);
    }

    public Object getValue() {
        return valor;
    }

    public long getChildrenCount() {
        return (valor instanceof Map) ? ((Map<?, ?>) valor).size() : 0;
    }

    // Children in key order, so push() keys come out oldest first
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> filhos = new ArrayList<>();
        if (valor instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
                filhos.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return filhos;
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
