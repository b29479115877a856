// Stand-in for the Firebase SDK class FirebaseDatabase: one in-memory tree per JVM.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String ALFABETO = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instancia;

    // null when empty. Nodes with children are read-only Maps that are replaced, never changed, so
    // a snapshot can keep the value it was given.
    private Object raiz;
    private final List<Registro> ouvintes = new ArrayList<>();
    private long ultimaChave;

    private static class Registro {
        final DatabaseReference ref;
        final ValueEventListener ouvinte;

        Registro(DatabaseReference ref, ValueEventListener ouvinte) {
            this.ref = ref;
            this.ouvinte = ouvinte;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instancia == null) instancia = new FirebaseDatabase();
        return instancia;
    }

    public DatabaseReference getReference(String caminho) {
        return new DatabaseReference(this, new ArrayList<String>()).child(caminho);
    }

    // Time-ordered and unique: milliseconds, bumped when two keys fall in the same one
    synchronized String novaChave() {
        long t = Math.max(System.currentTimeMillis(), ultimaChave + 1);
        ultimaChave = t;
        // Keys here are 8 characters built from the millisecond count alone, while the SDK's push
        // IDs are 20 characters, adding 12 random ones after these 8.
        char[] chave = new char[8];
        for (int i = 7; i >= 0; i--) {
            chave[i] = ALFABETO.charAt((int) (t % 64));
            t /= 64;
        }
        return new String(chave);
    }

    void adicionarOuvinte(DatabaseReference ref, ValueEventListener ouvinte) {
        DataSnapshot foto;
        synchronized (this) {
            ouvintes.add(new Registro(ref, ouvinte));
            foto = new DataSnapshot(ref, ler(raiz, ref.caminho));
        }
        entregar(ouvinte, foto);
    }

    void gravar(List<String> caminho, Object valor) {
        List<Registro> avisar = new ArrayList<>();
        List<DataSnapshot> fotos = new ArrayList<>();
        synchronized (this) {
            Object antiga = raiz;
            raiz = substituir(raiz, caminho, 0, converter(valor));
            // Every listener whose node's value changed: at, below or above the written path
            for (Registro r : ouvintes) {
                Object depois = ler(raiz, r.ref.caminho);
                if (!Objects.equals(ler(antiga, r.ref.caminho), depois)) {
                    avisar.add(r);
                    fotos.add(new DataSnapshot(r.ref, depois));
                }
            }
        }
        for (int i = 0; i < avisar.size(); i++) {
            entregar(avisar.get(i).ouvinte, fotos.get(i));
        }
    }

    private static Object ler(Object no, List<String> caminho) {
        for (String parte : caminho) {
            if (!(no instanceof Map)) return null;
            no = ((Map<?, ?>) no).get(parte);
        }
        return no;
    }

    private static Object substituir(Object no, List<String> caminho, int i, Object valor) {
        if (i == caminho.size()) return valor;
        Map<String, Object> filhos = new TreeMap<>();
        if (no instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) no).entrySet()) filhos.put((String) e.getKey(), e.getValue());
        }
        Object filho = substituir(filhos.get(caminho.get(i)), caminho, i + 1, valor);
        if (filho == null) filhos.remove(caminho.get(i));
        else filhos.put(caminho.get(i), filho);
        return filhos.isEmpty() ? null : Collections.unmodifiableMap(filhos);
    }

    // Maps become child nodes (empty ones vanish); Integer, Short and Byte are kept as Long
    private static Object converter(Object valor) {
        if (valor instanceof Map) {
            Map<String, Object> filhos = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) valor).entrySet()) {
                Object filho = converter(e.getValue());
                if (filho != null) filhos.put(String.valueOf(e.getKey()), filho);
            }
            return filhos.isEmpty() ? null : Collections.unmodifiableMap(filhos);
        }
        if (valor instanceof Integer || valor instanceof Short || valor instanceof Byte) {
            return ((Number) valor).longValue();
        }
        return valor;
    }

    // Listeners always hear on the main thread
    private static void entregar(final ValueEventListener ouvinte, final DataSnapshot foto) {
        // On the main thread a listener runs at once, inside addValueEventListener or setValue,
        // whereas the SDK raises events later on the main looper. onCancelled is never called in
        // this stub.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ouvinte.onDataChange(foto);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ouvinte.onDataChange(foto);
                }
            });
        }
    }
}
