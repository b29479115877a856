/*
 * Handles a click by showing one of two dialogs, chosen by
 * ConfiguracoesTeclado.temAcessoIAESubstituicao on the first element of statusUserApp. With
 * access, a dialog lets the user pick a provider and a model, open a page for getting a key, and
 * add or delete named keys. The provider and model spinners pass their selections to
 * ProvedorSelectedListener and ModeloSelectedListener, and a ProvedorSpinnerRunnable is run when
 * the dialog opens. The three key buttons read the provider from the shared preferences key
 * provedor_api at tap time, and keys are stored there as JSON array strings, one preference per
 * provider. Without access, a restricted dialog offers a contact link and a close button.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state between clicks beyond the three constructor values; each click builds fresh
 * dialogs and views.
 */
class ApiConfigClickListener implements View.OnClickListener {
    /**
     * Only element 0 is read, and it is read on every click, so a caller that updates the array in
     * place changes the outcome of the next click.
     */
    private final String[] statusUserApp;
    private final Activity activity;
    private final SharedPreferences prefs;

    ApiConfigClickListener(String[] statusUserApp, Activity activity, SharedPreferences prefs) {
        this.statusUserApp = statusUserApp;
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        boolean temAcesso = ConfiguracoesTeclado.temAcessoIAESubstituicao(statusUserApp[0]);

        if (temAcesso) {
            // The order is fixed. It must match the saved-name-to-position mapping below and the
            // array passed to ProvedorSelectedListener.
            String[] provedores = { "Gemini", "Groq", "PT-BR Diferente dos Iguais" };
            // One-element holder so the anonymous listeners below can reach the main dialog, which
            // is only created near the end of this branch; it stays null until then.
            final AlertDialog[] alertRef = { null };

            AlertDialog.Builder builderApi = new AlertDialog.Builder(activity);
            builderApi.setTitle(activity.getString(R.string.btn_config_api));
            LinearLayout layoutApi = new LinearLayout(activity);
            layoutApi.setOrientation(LinearLayout.VERTICAL);
            layoutApi.setPadding(30, 30, 30, 30);

            TextView tvProvedor = new TextView(activity);
            tvProvedor.setText(activity.getString(R.string.lbl_provedor));
            layoutApi.addView(tvProvedor);
            Spinner spinnerProvedor = new Spinner(activity);
            ArrayAdapter<String> adapterProv = new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_item, provedores);
            adapterProv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerProvedor.setAdapter(adapterProv);

            // Restaura o provedor de IA salvo ao abrir a janela
            String provSalvo = prefs.getString("provedor_api", "Gemini");
            // Any saved value other than the two checked strings, including the default, leaves
            // position 0; for example a saved "Groq" gives position 1.
            int posSalva = 0;
            if (provSalvo.equals("Groq"))
                posSalva = 1;
            else if (provSalvo.equals("PT-BR Diferente dos Iguais"))
                posSalva = 2;
            spinnerProvedor.setSelection(posSalva);

            layoutApi.addView(spinnerProvedor);

            TextView tvModelo = new TextView(activity);
            tvModelo.setText(activity.getString(R.string.lbl_modelo));
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tvParams.setMargins(0, 15, 0, 0);
            tvModelo.setLayoutParams(tvParams);
            layoutApi.addView(tvModelo);
            Spinner spinnerModelos = new Spinner(activity);
            layoutApi.addView(spinnerModelos);

            Button btnObter = new Button(activity);
            btnObter.setText(activity.getString(R.string.btn_obter_chave));
            btnObter.setBackgroundColor(android.graphics.Color.parseColor("#2196F3"));
            btnObter.setTextColor(android.graphics.Color.WHITE);
            LinearLayout.LayoutParams paramsObter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsObter.setMargins(0, 20, 0, 5);
            btnObter.setLayoutParams(paramsObter);
            layoutApi.addView(btnObter);

            Button btnAdicionar = new Button(activity);
            btnAdicionar.setText(activity.getString(R.string.btn_nova_chave));
            btnAdicionar.setBackgroundColor(android.graphics.Color.parseColor("#4CAF50"));
            btnAdicionar.setTextColor(android.graphics.Color.WHITE);
            LinearLayout.LayoutParams paramsAdicionar = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsAdicionar.setMargins(0, 5, 0, 5);
            btnAdicionar.setLayoutParams(paramsAdicionar);
            layoutApi.addView(btnAdicionar);

            Button btnGerenciar = new Button(activity);
            btnGerenciar.setText(activity.getString(R.string.btn_gerenciar_chaves));
            btnGerenciar.setBackgroundColor(android.graphics.Color.parseColor("#9C27B0"));
            btnGerenciar.setTextColor(android.graphics.Color.WHITE);
            LinearLayout.LayoutParams paramsGerenciar = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsGerenciar.setMargins(0, 5, 0, 5);
            btnGerenciar.setLayoutParams(paramsGerenciar);
            layoutApi.addView(btnGerenciar);

            // Kept in an array so the same instance is run here and also handed to
            // ProvedorSelectedListener.
            final Runnable[] atualizarModelosRunnable = {
                    new ProvedorSpinnerRunnable(this, prefs, activity, spinnerModelos, btnObter, btnAdicionar, btnGerenciar)
            };
            // Run once before the dialog is shown, on the model spinner and key buttons it was
            // given, rather than waiting for a spinner selection event.
            atualizarModelosRunnable[0].run();

            spinnerProvedor.setOnItemSelectedListener(new ProvedorSelectedListener(this, provedores, prefs, atualizarModelosRunnable[0]));
            spinnerModelos.setOnItemSelectedListener(new ModeloSelectedListener(this, prefs));

            btnObter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the stored provider rather than the spinner, so the page opened
                    // matches the value in provedor_api at the moment of the tap; the third
                    // provider has no page and only shows a toast.
                    String provedor = prefs.getString("provedor_api", "Gemini");
                    if (provedor.equals("PT-BR Diferente dos Iguais")) {
                        Toast.makeText(activity, activity.getString(R.string.txt_msg_vip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Any stored value other than "Gemini" that reaches this line gets the second
                    // URL, including values that match no provider.
                    String url = provedor.equals("Gemini") ? "https://aistudio.google.com/app/apikey"
                            : "https://console.groq.com/keys";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
            });

            btnAdicionar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes the main dialog first so only the entry dialog is on screen; the null
                    // check covers the holder before it is filled.
                    if (alertRef[0] != null)
                        alertRef[0].dismiss();
                    String provedor = prefs.getString("provedor_api", "Gemini");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.txt_add_chave) + " - " + provedor);

                    LinearLayout layoutAdd = new LinearLayout(activity);
                    layoutAdd.setOrientation(LinearLayout.VERTICAL);
                    layoutAdd.setPadding(30, 30, 30, 30);

                    final EditText edNome = new EditText(activity);
                    edNome.setHint(activity.getString(R.string.hint_nome_chave));
                    layoutAdd.addView(edNome);

                    final EditText edHash = new EditText(activity);
                    edHash.setHint(activity.getString(R.string.hint_hash_chave));
                    layoutAdd.addView(edHash);

                    builder.setView(layoutAdd);
                    builder.setPositiveButton(activity.getString(R.string.btn_salvar_chave), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String nome = edNome.getText().toString().trim();
                            String hash = edHash.getText().toString().trim();
                            // A blank name or key after trimming saves nothing, and the dialog
                            // still closes because the positive button dismisses it.
                            if (nome.isEmpty() || hash.isEmpty())
                                return;

                            try {
                                // Picks the preference for the provider read when the button was
                                // tapped; any value other than the first two maps to vip_keys.
                                String nomePref = provedor.equals("Gemini") ? "gemini_keys"
                                        : provedor.equals("Groq") ? "groq_keys" : "vip_keys";
                                // Appends to the stored JSON array, starting from "[]" when
                                // nothing is stored; a repeated name is kept as a separate entry.
                                // For example, adding name casa with key abc to an empty list
                                // saves [{"nome":"casa","chave":"abc"}].
                                JSONArray lista = new JSONArray(prefs.getString(nomePref, "[]"));
                                JSONObject obj = new JSONObject();
                                obj.put("nome", nome);
                                obj.put("chave", hash);
                                lista.put(obj);
                                prefs.edit().putString(nomePref, lista.toString()).apply();
                                Toast.makeText(activity, activity.getString(R.string.salvo_sucesso), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.btn_cancelar), null);
                    builder.show();
                }
            });

            btnGerenciar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (alertRef[0] != null)
                        alertRef[0].dismiss();
                    final String provedor = prefs.getString("provedor_api", "Gemini");
                    // Computed once per open, so the list stays bound to the provider stored when
                    // the manage button was tapped.
                    final String nomePref = provedor.equals("Gemini") ? "gemini_keys"
                            : provedor.equals("Groq") ? "groq_keys" : "vip_keys";

                    AlertDialog.Builder builderGerenciar = new AlertDialog.Builder(activity);
                    builderGerenciar.setTitle(activity.getString(R.string.txt_chaves_salvas) + " - " + provedor);
                    android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
                    final LinearLayout listaContainer = new LinearLayout(activity);
                    listaContainer.setOrientation(LinearLayout.VERTICAL);
                    listaContainer.setPadding(30, 30, 30, 30);
                    scroll.addView(listaContainer);

                    // Holder lets the runnable call itself after a deletion to rebuild the rows.
                    final Runnable[] atualizarListaRunnable = { null };
                    atualizarListaRunnable[0] = new Runnable() {
                        public void run() {
                            // Clears the rows first so each run shows the stored array alone, with
                            // no rows left from the previous run.
                            listaContainer.removeAllViews();
                            try {
                                // Parsed afresh on each run; the delete handlers of this run share
                                // this array and each keeps the index captured in the loop.
                                final JSONArray lista = new JSONArray(prefs.getString(nomePref, "[]"));
                                for (int i = 0; i < lista.length(); i++) {
                                    final int index = i;
                                    final JSONObject obj = lista.getJSONObject(index);
                                    LinearLayout row = new LinearLayout(activity);
                                    row.setOrientation(LinearLayout.HORIZONTAL);
                                    row.setPadding(0, 10, 0, 10);

                                    TextView tvNome = new TextView(activity);
                                    tvNome.setText(obj.getString("nome"));
                                    // Zero width with weight 1 lets the name take the remaining
                                    // row width while the delete button keeps its natural size on
                                    // the right.
                                    tvNome.setLayoutParams(new LinearLayout.LayoutParams(0,
                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                    Button btnApagar = new Button(activity);
                                    btnApagar.setText(activity.getString(R.string.btn_apagar));
                                    btnApagar.setBackgroundColor(android.graphics.Color.parseColor("#F44336"));
                                    btnApagar.setTextColor(android.graphics.Color.WHITE);

                                    btnApagar.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            try {
                                                // Removes from the array parsed at the last rebuild,
                                                // saves it, then rebuilds so indices renumber; for
                                                // example, deleting index 1 of three keys saves two
                                                // entries, and the old third key becomes row 1.
                                                lista.remove(index);
                                                prefs.edit().putString(nomePref, lista.toString()).apply();
                                                Toast.makeText(activity, activity.getString(R.string.apagado), Toast.LENGTH_SHORT).show();
                                                atualizarListaRunnable[0].run();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    row.addView(tvNome);
                                    row.addView(btnApagar);
                                    listaContainer.addView(row);
                                }
                            } catch (Exception e) {
                            }
                        }
                    };
                    // Fills the list before the dialog is shown.
                    atualizarListaRunnable[0].run();
                    builderGerenciar.setView(scroll);
                    builderGerenciar.setPositiveButton(activity.getString(R.string.btn_fechar), null);
                    builderGerenciar.show();
                }
            });
            builderApi.setView(layoutApi);
            builderApi.setPositiveButton(activity.getString(R.string.btn_fechar), null);
            // Created rather than shown straight from the builder so the reference is stored for
            // the add and manage buttons to dismiss.
            alertRef[0] = builderApi.create();
            alertRef[0].show();
        } else {
            // Modo VIP / Indisponível restrito
            LinearLayout layoutVip = new LinearLayout(activity);
            layoutVip.setOrientation(LinearLayout.VERTICAL);
            layoutVip.setBackgroundColor(android.graphics.Color.parseColor("#222222"));
            layoutVip.setPadding(40, 40, 40, 40);

            TextView msgVip = new TextView(activity);
            msgVip.setText(activity.getString(R.string.txt_msg_premium));
            msgVip.setTextSize(16);
            msgVip.setGravity(android.view.Gravity.CENTER);
            LinearLayout.LayoutParams paramsMsg = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsMsg.setMargins(0, 0, 0, 50);
            msgVip.setLayoutParams(paramsMsg);
            layoutVip.addView(msgVip);

            Button btnContatos = new Button(activity);
            btnContatos.setText(activity.getString(R.string.btn_falar_devs));
            btnContatos.setBackgroundColor(android.graphics.Color.parseColor("#25D366"));
            btnContatos.setTextColor(android.graphics.Color.WHITE);
            // Height is a fixed pixel count for both buttons of this dialog, so their on-screen
            // size varies with display density.
            LinearLayout.LayoutParams paramsContatos = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 140);
            paramsContatos.setMargins(0, 0, 0, 20);
            btnContatos.setLayoutParams(paramsContatos);
            layoutVip.addView(btnContatos);

            Button btnFecharVip = new Button(activity);
            btnFecharVip.setText(activity.getString(R.string.btn_fechar));
            btnFecharVip.setBackgroundColor(android.graphics.Color.parseColor("#555555"));
            btnFecharVip.setTextColor(android.graphics.Color.WHITE);
            LinearLayout.LayoutParams paramsFechar = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 140);
            btnFecharVip.setLayoutParams(paramsFechar);
            layoutVip.addView(btnFecharVip);

            AlertDialog.Builder builderVip = new AlertDialog.Builder(activity);
            builderVip.setTitle(activity.getString(R.string.txt_modalidade_restrita));
            builderVip.setView(layoutVip);
            // Created before the button listeners are attached so both can dismiss it; the builder
            // sets no dialog buttons, so these views provide the close actions.
            final AlertDialog vipDialog = builderVip.create();

            btnContatos.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the invite link in whichever app handles it, then closes the
                    // restricted dialog.
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://chat.whatsapp.com/CONVITE_EXEMPLO?s=cl&p=a&mlu=4"));
                    activity.startActivity(intent);
                    vipDialog.dismiss();
                }
            });

            btnFecharVip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vipDialog.dismiss();
                }
            });
            vipDialog.show();
        }
    }
}
