/*
 * Builds the keyboard's dialogs in code: the AI assistant menu and its submenus, the restriction,
 * about and member notices, and pickers for language, finishing option, provider, model and theme.
 * Every dialog is shown through mostrarDialogoSeguro, which attaches its window to the keyboard
 * view's window token before show. Picker choices are written straight into the given
 * SharedPreferences, then the MenuCallback is told through onAtualizarUI so the host can redraw,
 * while onFalar carries spoken feedback. AI actions are handed to AssistenteTextoIA by action
 * name, and every use of the callback is null-checked. The preference keys read and written here
 * (idioma_teclado, finish_opt, provedor_api, idx_gemini, idx_groq, idx_vip, nome_modelo_vip,
 * cache_modelos_vip, tema_teclado) are shared with code elsewhere in the keyboard.
 */
package com.valratec.tecladoptbr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GerenciadorMenusTeclado {

    /**
     * Host hooks: speech output, UI refresh, haptic feedback, routing voice input into a given
     * field, and a request to close the keyboard.
     */
    public interface MenuCallback {
        void onFalar(String texto);
        void onAtualizarUI();
        void onVibrar();
        void onDefinirCampoVozExterna(EditText inputField);
        void onRequisitarFechamento();
    }

    // --- O MÉTODO BLINDADO (ANTI-CRASH) ---
    public static void mostrarDialogoSeguro(AlertDialog dialog, View rootView, MenuCallback callback) {
        // A keyboard runs in a service without an activity window, so the dialog borrows the
        // keyboard view's token and is typed as an attached dialog to get a window to show in.
        Window window = dialog.getWindow();
        if (window != null && rootView != null) {
            // Anexa a janela do diálogo ao token da view do teclado
            IBinder token = rootView.getWindowToken();
            // Before the view is attached its token is null; the parameters are then left
            // unchanged and show may fail.
            if (token != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.token = token;
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(lp);
            }
        }
        // A failed show, such as a window token error, is reported aloud instead of propagating
        // out of the click handler.
        try {
            dialog.show();
        } catch (Exception e) {
            if (callback != null) callback.onFalar("Erro ao abrir a janela");
        }
    }

    // --- MENU PRINCIPAL DA IA ---
    public static void mostrarMenuAssistenteIA(Context context, View tecladoView, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Assistente IA");
        // Item order matters: the click index selects the action below (0 improve, 1 translate, 2
        // extract).
        String[] opcoesMenu = {"Melhorar com IA", "Traduzir para...", "Extrair PIX / Telefones"};

        builder.setItems(opcoesMenu, (dialog, which) -> {
            // The menu is closed before the next dialog opens, so only one dialog is up at a time.
            dialog.dismiss();
            if (callback != null) callback.onVibrar();

            if (which == 0) {
                mostrarSubMenuMelhorar(context, tecladoView, callback);
            } else if (which == 1) {
                mostrarCaixaIdiomaTraducao(context, tecladoView, callback);
            } else if (which == 2) {
                if (callback != null) callback.onFalar("Extraindo dados");
                // Extraction needs no further choice, so the action name goes straight to the
                // assistant.
                AssistenteTextoIA.processarAcaoRapida(context, "Extrair");
            }
        });

        mostrarDialogoSeguro(builder.create(), tecladoView, callback);
    }

    // --- SUBMENU REVISÃO (Correção / Formal / Persuasivo) ---
    private static void mostrarSubMenuMelhorar(Context context, View tecladoView, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Como deseja melhorar o texto?");
        String[] opcoes = {"Correção Gramatical", "Formal / Profissional", "Persuasivo / Argumentativo"};

        // Index 0, 1 and 2 map to the action names Correcao, Formal and Persuasivo in the same
        // order as the labels.
        builder.setItems(opcoes, (dialog, which) -> {
            dialog.dismiss();
            if (callback != null) callback.onVibrar();

            if (which == 0) {
                if (callback != null) callback.onFalar("Modo Correção selecionado");
                AssistenteTextoIA.processarAcaoRapida(context, "Correcao");
            } else if (which == 1) {
                if (callback != null) callback.onFalar("Modo Formal selecionado");
                AssistenteTextoIA.processarAcaoRapida(context, "Formal");
            } else if (which == 2) {
                if (callback != null) callback.onFalar("Modo Persuasivo selecionado");
                AssistenteTextoIA.processarAcaoRapida(context, "Persuasivo");
            }
        });

        mostrarDialogoSeguro(builder.create(), tecladoView, callback);
    }

    // --- CAIXA DE TEXTO TRADUÇÃO ---
    private static void mostrarCaixaIdiomaTraducao(Context context, View tecladoView, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Idioma de Destino");

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(30, 20, 30, 20);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Final so the button lambdas below can write to it; width 0 with weight 1 makes it take
        // all width the two buttons leave.
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Ex: Inglês, Espanhol");
        input.setTextColor(Color.BLACK);
        linearLayout.addView(input);

        Button btnVoz = new Button(context);
        btnVoz.setText("Voz");
        btnVoz.setTextSize(10f);
        btnVoz.setBackgroundColor(Color.parseColor("#2E7D32"));
        btnVoz.setTextColor(Color.WHITE);
        // Button widths are given in dp and converted to pixels so they keep their size across
        // screen densities.
        int larguraVoz = ConstrutorUI.dpToPx(context, 55);
        LinearLayout.LayoutParams paramsVoz = new LinearLayout.LayoutParams(larguraVoz, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsVoz.setMargins(10, 0, 0, 0);
        btnVoz.setLayoutParams(paramsVoz);
        linearLayout.addView(btnVoz);

        Button btnApagar = new Button(context);
        btnApagar.setText("Apagar");
        btnApagar.setTextSize(10f);
        btnApagar.setBackgroundColor(Color.parseColor("#F44336"));
        btnApagar.setTextColor(Color.WHITE);
        int larguraApagar = ConstrutorUI.dpToPx(context, 65);
        LinearLayout.LayoutParams paramsApagar = new LinearLayout.LayoutParams(larguraApagar, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsApagar.setMargins(5, 0, 0, 0);
        btnApagar.setLayoutParams(paramsApagar);
        linearLayout.addView(btnApagar);

        builder.setView(linearLayout);

        // The dialog is created before the listeners are attached because the positive and
        // negative buttons are set on the instance, not the builder.
        AlertDialog dialog = builder.create();

        btnVoz.setOnClickListener(v -> {
            if (callback != null) {
                callback.onVibrar();
                // Hands the field to the host so a voice result can be typed into it instead of
                // into the app being edited.
                callback.onDefinirCampoVozExterna(input);
            }
        });

        btnApagar.setOnClickListener(v -> {
            if (callback != null) callback.onVibrar();
            input.setText("");
            if (callback != null) callback.onFalar("Apagado");
        });

        // AlertDialog closes itself after a positive or negative button click. Input is trimmed,
        // so "  Inglês " becomes "Inglês", and blank input only triggers a spoken notice with no
        // request.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Traduzir", (dialogInterface, i) -> {
            String idioma = input.getText().toString().trim();
            if (!idioma.isEmpty()) {
                if (callback != null) callback.onFalar("Traduzindo para " + idioma);
                AssistenteTextoIA.processarAcaoComParametro(context, "Traduzir", idioma);
            } else {
                if (callback != null) callback.onFalar("Idioma não informado");
            }
        });

        // Dismissed explicitly in addition to the dialog's own closing after a button click.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", (dialogInterface, i) -> {
            if (callback != null) callback.onFalar("Cancelado");
            dialogInterface.dismiss();
        });

        mostrarDialogoSeguro(dialog, tecladoView, callback);
    }

    // --- DIÁLOGOS DE RESTRIÇÃO ---
    public static void mostrarDialogoRestrito(Context context, View rootView, String mensagemCustomizada, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.txt_modalidade_restrita));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20));

        TextView texto = new TextView(context);
        texto.setText(mensagemCustomizada);
        texto.setTextSize(16f);
        texto.setGravity(Gravity.CENTER);
        texto.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, ConstrutorUI.dpToPx(context, 25));
        texto.setLayoutParams(textParams);
        layout.addView(texto);

        Button btnLink = new Button(context);
        btnLink.setText(context.getString(R.string.btn_falar_devs));
        btnLink.setBackgroundColor(Color.parseColor("#25D366"));
        btnLink.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 50));
        btnParams.setMargins(0, 0, 0, ConstrutorUI.dpToPx(context, 10));
        btnLink.setLayoutParams(btnParams);
        layout.addView(btnLink);

        Button btnFechar = new Button(context);
        btnFechar.setText(context.getString(R.string.btn_fechar));
        btnFechar.setBackgroundColor(Color.parseColor("#555555"));
        btnFechar.setTextColor(Color.WHITE);
        btnFechar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 50)));
        layout.addView(btnFechar);

        builder.setView(layout);
        AlertDialog dialogRestrito = builder.create();

        btnLink.setOnClickListener(view -> {
            // The new-task flag is needed because the context may be the keyboard service and not
            // an activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/GrupoSuporteExemplo"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            dialogRestrito.dismiss();
            // After sending the user out of the keyboard, the host is asked to close it.
            if (callback != null) callback.onRequisitarFechamento();
        });

        // Closing only dismisses; it does not ask the host to close the keyboard.
        btnFechar.setOnClickListener(view -> dialogRestrito.dismiss());

        mostrarDialogoSeguro(dialogRestrito, rootView, callback);
    }

    /**
     * Informational dialog with resource text and a single close button.
     */
    public static void mostrarDialogoSobre(Context context, View rootView, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.btn_sobre));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20));

        TextView texto = new TextView(context);
        texto.setText(context.getString(R.string.txt_sobre_resumo));
        texto.setTextSize(14f);
        texto.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, ConstrutorUI.dpToPx(context, 25));
        texto.setLayoutParams(textParams);
        layout.addView(texto);

        Button btnFechar = new Button(context);
        btnFechar.setText(context.getString(R.string.btn_fechar));
        btnFechar.setBackgroundColor(Color.parseColor("#555555"));
        btnFechar.setTextColor(Color.WHITE);
        btnFechar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 50)));
        layout.addView(btnFechar);

        builder.setView(layout);
        AlertDialog dialogSobre = builder.create();

        btnFechar.setOnClickListener(view -> dialogSobre.dismiss());
        mostrarDialogoSeguro(dialogSobre, rootView, callback);
    }

    /**
     * Same layout as the restriction dialog, but with fixed resource text and a button that opens
     * the member group link.
     */
    public static void mostrarDialogoMembro(Context context, View rootView, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.tit_membro));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20), ConstrutorUI.dpToPx(context, 20));

        TextView texto = new TextView(context);
        texto.setText(context.getString(R.string.txt_membro_resumo));
        texto.setTextSize(14f);
        texto.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 0, ConstrutorUI.dpToPx(context, 25));
        texto.setLayoutParams(textParams);
        layout.addView(texto);

        Button btnGruposVip = new Button(context);
        btnGruposVip.setText(context.getString(R.string.btn_quero_ser_membro));
        btnGruposVip.setBackgroundColor(Color.parseColor("#673AB7"));
        btnGruposVip.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 50));
        btnParams.setMargins(0, 0, 0, ConstrutorUI.dpToPx(context, 10));
        btnGruposVip.setLayoutParams(btnParams);
        layout.addView(btnGruposVip);

        Button btnFechar = new Button(context);
        btnFechar.setText(context.getString(R.string.btn_fechar));
        btnFechar.setBackgroundColor(Color.parseColor("#555555"));
        btnFechar.setTextColor(Color.WHITE);
        btnFechar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConstrutorUI.dpToPx(context, 50)));
        layout.addView(btnFechar);

        builder.setView(layout);
        AlertDialog dialogMembro = builder.create();

        btnGruposVip.setOnClickListener(view -> {
            Intent intentWa = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/GrupoMembrosExemplo"));
            intentWa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same sequence as the restriction dialog: open in a new task, dismiss, then ask the
            // host to close the keyboard.
            context.startActivity(intentWa);
            dialogMembro.dismiss();
            if (callback != null) callback.onRequisitarFechamento();
        });

        btnFechar.setOnClickListener(view -> dialogMembro.dismiss());
        mostrarDialogoSeguro(dialogMembro, rootView, callback);
    }

    public static void mostrarDialogoIdioma(Context context, View rootView, SharedPreferences sharedPreferences, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selecione_idioma));
        final String[] idiomasArray = { context.getString(R.string.idioma_pt), context.getString(R.string.idioma_en), context.getString(R.string.idioma_es) };
        // Parallel to idiomasArray: the clicked index picks both the stored code and the spoken
        // label.
        final String[] codigosIdioma = { "PT-BR", "EN", "ES" };

        // Any stored code other than EN or ES, including the default PT-BR, preselects the first
        // entry.
        int checkedItem = 0;
        String idiomaAtual = sharedPreferences.getString("idioma_teclado", "PT-BR");
        if ("EN".equals(idiomaAtual)) checkedItem = 1;
        else if ("ES".equals(idiomaAtual)) checkedItem = 2;

        builder.setSingleChoiceItems(idiomasArray, checkedItem, (dialog, which) -> {
            // The choice is saved before the host is asked to refresh, so onAtualizarUI sees the
            // new language.
            sharedPreferences.edit().putString("idioma_teclado", codigosIdioma[which]).apply();
            dialog.dismiss();
            if (callback != null) {
                callback.onFalar(context.getString(R.string.idioma_alterado) + " " + idiomasArray[which]);
                callback.onAtualizarUI();
            }
        });
        mostrarDialogoSeguro(builder.create(), rootView, callback);
    }

    /**
     * Stores the chosen index (0 nothing, 1 space, 2 new line, by label) under finish_opt and
     * mirrors the label on the given button when one is passed.
     */
    public static void mostrarDialogoFinalizacao(Context context, View rootView, SharedPreferences sharedPreferences, Button btnVisual, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The label resource ends with a colon for use as a field label; it is removed for the
        // dialog title.
        builder.setTitle(context.getString(R.string.lbl_finalizacao).replace(":", ""));
        final String[] opcoesFinish = { context.getString(R.string.fin_nada), context.getString(R.string.fin_espaco), context.getString(R.string.fin_nova_linha) };

        int escolhaAtual = sharedPreferences.getInt("finish_opt", 0);
        builder.setSingleChoiceItems(opcoesFinish, escolhaAtual, (dialog, which) -> {
            sharedPreferences.edit().putInt("finish_opt", which).apply();
            if (btnVisual != null) btnVisual.setText(opcoesFinish[which]);
            dialog.dismiss();
            if (callback != null) callback.onAtualizarUI();
        });
        mostrarDialogoSeguro(builder.create(), rootView, callback);
    }

    public static void mostrarDialogoProvedor(Context context, View rootView, SharedPreferences sharedPreferences, Button btnVisual, boolean isVip, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.lbl_provedor).replace(":", ""));
        // The three labels are also the values stored under provedor_api, and the models dialog
        // compares against them.
        final String[] provedores = { "Gemini", "Groq", "PT-BR Diferente dos Iguais" };

        int checkedItem = 0;
        String provedorAtual = sharedPreferences.getString("provedor_api", "Gemini");
        if (provedorAtual.equals("Groq")) checkedItem = 1;
        else if (provedorAtual.equals("PT-BR Diferente dos Iguais")) checkedItem = 2;

        builder.setSingleChoiceItems(provedores, checkedItem, (dialog, which) -> {
            String selecao = provedores[which];
            // The third provider is only for VIP users; others get the restriction dialog and the
            // stored provider stays as it was.
            if (selecao.equals("PT-BR Diferente dos Iguais") && !isVip) {
                dialog.dismiss();
                mostrarDialogoRestrito(context, rootView, context.getString(R.string.txt_msg_vip), callback);
            } else {
                sharedPreferences.edit().putString("provedor_api", selecao).apply();
                if (btnVisual != null) btnVisual.setText(selecao);
                dialog.dismiss();
                if (callback != null) callback.onAtualizarUI();
            }
        });
        mostrarDialogoSeguro(builder.create(), rootView, callback);
    }

    /**
     * Lists the models for the currently stored provider; each provider keeps its own selected
     * index key.
     */
    public static void mostrarDialogoModelos(Context context, View rootView, SharedPreferences sharedPreferences, Button btnVisual, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.lbl_modelo).replace(":", ""));
        String provedor = sharedPreferences.getString("provedor_api", "Gemini");

        if ("PT-BR Diferente dos Iguais".equals(provedor)) {
            List<String> opcoesVip = new ArrayList<>();
            try {
                // The cache is a JSON array of objects with a "name" field; a parse error stops
                // the loop and keeps the names read up to that point.
                JSONArray array = new JSONArray(sharedPreferences.getString("cache_modelos_vip", "[]"));
                for (int i = 0; i < array.length(); i++) opcoesVip.add(array.getJSONObject(i).getString("name"));
            } catch (Exception ignored) {}

            // An empty list gets a placeholder entry so the dialog still has an item to show.
            if (opcoesVip.isEmpty()) opcoesVip.add("Nenhum modelo disponível");

            int indiceAtual = sharedPreferences.getInt("idx_vip", 0);
            // A stored index from a longer, older list is reset to 0 so the preselection stays in
            // range, for example idx_vip 5 with 3 names becomes 0.
            if (indiceAtual >= opcoesVip.size()) indiceAtual = 0;

            builder.setSingleChoiceItems(opcoesVip.toArray(new String[0]), indiceAtual, (dialog, which) -> {
                // Both the index and the name are saved, so the model name is still known without
                // the cache.
                sharedPreferences.edit().putInt("idx_vip", which).apply();
                String nomeModelo = opcoesVip.get(which);
                sharedPreferences.edit().putString("nome_modelo_vip", nomeModelo).apply();
                if (btnVisual != null) btnVisual.setText(nomeModelo);
                dialog.dismiss();
                if (callback != null) callback.onAtualizarUI();
            });
        } else {
            // Any provider value other than the first name uses the second model list.
            final String[] listaPadrao = "Gemini".equals(provedor) ? GerenciadorIA.modelosGemini : GerenciadorIA.modelosGroq;
            int indiceAtual = "Gemini".equals(provedor) ? sharedPreferences.getInt("idx_gemini", 0) : sharedPreferences.getInt("idx_groq", 0);
            if (indiceAtual >= listaPadrao.length) indiceAtual = 0;

            builder.setSingleChoiceItems(listaPadrao, indiceAtual, (dialog, which) -> {
                // The provider is read again at click time, and the index is stored only when it
                // matches one of the two names.
                String provedorAtual = sharedPreferences.getString("provedor_api", "Gemini");
                if ("Gemini".equals(provedorAtual)) sharedPreferences.edit().putInt("idx_gemini", which).apply();
                else if ("Groq".equals(provedorAtual)) sharedPreferences.edit().putInt("idx_groq", which).apply();
                if (btnVisual != null) btnVisual.setText(listaPadrao[which]);
                dialog.dismiss();
                if (callback != null) callback.onAtualizarUI();
            });
        }
        mostrarDialogoSeguro(builder.create(), rootView, callback);
    }

    /**
     * The theme index is stored as is; the labels follow the order default, yellow, white,
     * borders.
     */
    public static void mostrarDialogoTemas(Context context, View rootView, SharedPreferences sharedPreferences, MenuCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selecione_tema));
        final String[] opcoesTemas = {
                context.getString(R.string.tema_padrao), context.getString(R.string.tema_amarelo),
                context.getString(R.string.tema_branco), context.getString(R.string.tema_bordas)
        };

        int temaAtual = sharedPreferences.getInt("tema_teclado", 0);
        builder.setSingleChoiceItems(opcoesTemas, temaAtual, (dialog, which) -> {
            sharedPreferences.edit().putInt("tema_teclado", which).apply();
            dialog.dismiss();
            if (callback != null) {
                // Spoken confirmation comes before the refresh call, which is where the host
                // applies the new theme.
                callback.onFalar(context.getString(R.string.tema_aplicado_sucesso));
                callback.onAtualizarUI();
            }
        });
        mostrarDialogoSeguro(builder.create(), rootView, callback);
    }
}
