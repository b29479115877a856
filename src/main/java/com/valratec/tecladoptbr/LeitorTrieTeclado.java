package com.valratec.tecladoptbr;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Loads a language's word list from res/raw into a trie and returns completions for a prefix. */
public class LeitorTrieTeclado {

    private static final int MAX_SUGESTOES = 3;

    private static class No {
        final HashMap<Character, No> filhos = new HashMap<>();
        // Line of the word in the list (lower is more common); -1 when no word ends here
        int posicao = -1;
    }

    // Swapped whole once a new list is built, so readers never see a half-filled trie.
    private static volatile No raiz = new No();

    public static void carregarDicionario(Context context, String idioma) {
        int recurso;
        if ("EN".equals(idioma)) recurso = R.raw.dicionario_en;
        else if ("ES".equals(idioma)) recurso = R.raw.dicionario_es;
        else recurso = R.raw.dicionario_pt_br;

        No nova = new No();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(recurso), StandardCharsets.UTF_8))) {
            String linha;
            int posicao = 0;
            while ((linha = br.readLine()) != null) {
                String palavra = linha.trim().toLowerCase();
                if (palavra.isEmpty()) continue;
                No no = nova;
                for (int i = 0; i < palavra.length(); i++) {
                    char ch = palavra.charAt(i);
                    No filho = no.filhos.get(ch);
                    if (filho == null) { filho = new No(); no.filhos.put(ch, filho); }
                    no = filho;
                }
                if (no.posicao < 0) no.posicao = posicao++;
            }
        } catch (Exception ignored) {}
        raiz = nova;
    }

    /**
     * Up to three words starting with prefixo (case ignored), most common first. The prefix
     * itself is left out.
     */
    public static ArrayList<String> buscarSugestoes(String prefixo) {
        ArrayList<String> resultado = new ArrayList<>();
        if (prefixo == null || prefixo.isEmpty()) return resultado;
        String p = prefixo.toLowerCase();
        No no = raiz;
        for (int i = 0; i < p.length() && no != null; i++) no = no.filhos.get(p.charAt(i));
        if (no == null) return resultado;

        ArrayList<String> palavras = new ArrayList<>();
        ArrayList<Integer> posicoes = new ArrayList<>();
        coletar(no, new StringBuilder(p), palavras, posicoes);
        // Picks the most common words first
        while (resultado.size() < MAX_SUGESTOES && !palavras.isEmpty()) {
            int melhor = 0;
            for (int i = 1; i < posicoes.size(); i++) if (posicoes.get(i) < posicoes.get(melhor)) melhor = i;
            String w = palavras.remove(melhor); posicoes.remove(melhor);
            if (!w.equals(p)) resultado.add(w);
        }
        return resultado;
    }

    private static void coletar(No no, StringBuilder atual, ArrayList<String> palavras, ArrayList<Integer> posicoes) {
        if (no.posicao >= 0) { palavras.add(atual.toString()); posicoes.add(no.posicao); }
        for (Map.Entry<Character, No> e : no.filhos.entrySet()) {
            atual.append(e.getKey());
            coletar(e.getValue(), atual, palavras, posicoes);
            atual.setLength(atual.length() - 1);
        }
    }
}
