/*
 * Builds the whole keyboard settings screen in code, with no XML layout, and installs it as the
 * activity's content view. Each control reads its starting state from the given SharedPreferences
 * and writes user changes straight back under fixed keys, so the preferences file is the only
 * state the controls share. The IA, text, API, theme, member and about buttons hand their work to
 * separate listener classes that receive the same activity, prefs and, where needed, the access
 * array. Because it creates views and calls setContentView, the method must run on the UI thread,
 * and calling it again replaces the current screen.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ConstrutorMenuApp {

    /**
     * Only acesso[0] is read here, to decide whether the IA switch may stay on; the array itself
     * is passed to three listeners, so they see whatever that element holds when they run.
     * switchRef is an out-parameter: its element 0 receives the created IA switch, so the caller
     * can reach it after this method returns.
     */
    public static void construirMenuLogado(Activity activity, SharedPreferences prefs,
            String[] acesso, String rotulo, Switch[] switchRef) {

        ScrollView scrollMenu = new ScrollView(activity);
        // setFillViewport stretches the child so the dark background fills the screen even when
        // the content is shorter.
        scrollMenu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollMenu.setFillViewport(true);

        // Padding, margins and fixed button heights throughout this method are raw pixels, not dp,
        // so the spacing looks larger or smaller depending on screen density.
        LinearLayout layoutPrincipal = new LinearLayout(activity);
        layoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layoutPrincipal.setOrientation(LinearLayout.VERTICAL);
        layoutPrincipal.setGravity(Gravity.CENTER_HORIZONTAL);
        layoutPrincipal.setBackgroundColor(Color.parseColor("#FF1F1F1F"));
        layoutPrincipal.setPadding(40, 40, 40, 40);

        // Título do Menu
        TextView labelTitulo = new TextView(activity);
        labelTitulo.setText(activity.getString(R.string.tit_config_teclado));
        labelTitulo.setTextColor(Color.WHITE);
        labelTitulo.setTextSize(24.0f);
        labelTitulo.setTypeface(null, Typeface.BOLD);
        labelTitulo.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpMenuTitulo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpMenuTitulo.setMargins(0, 0, 0, 40);
        labelTitulo.setLayoutParams(lpMenuTitulo);
        layoutPrincipal.addView(labelTitulo);

        // --- BOTÃO IDIOMA ---
        final String[] nomesIdioma = {
            activity.getString(R.string.idioma_pt),
            activity.getString(R.string.idioma_en),
            activity.getString(R.string.idioma_es)
        };
        // Parallel to nomesIdioma: the dialog's index picks from both arrays, so their order must
        // stay identical, and these codes must match the strings compared when the label and the
        // checked item are chosen.
        final String[] codigosIdioma = {"PT-BR", "EN", "ES"};

        Button btnIdioma = new Button(activity);
        // A missing key and any stored code other than EN or ES both fall back to the Portuguese
        // name.
        String idiomaAtual = prefs.getString("idioma_teclado", "PT-BR");
        String nomeAtual = activity.getString(R.string.idioma_pt);

        if (idiomaAtual.equals("EN")) {
            nomeAtual = activity.getString(R.string.idioma_en);
        } else if (idiomaAtual.equals("ES")) {
            nomeAtual = activity.getString(R.string.idioma_es);
        }

        // toUpperCase without an argument uses the device's default locale.
        btnIdioma.setText(activity.getString(R.string.idioma_prefixo) + " " + nomeAtual.toUpperCase());
        btnIdioma.setTextColor(Color.WHITE);
        btnIdioma.setBackgroundColor(Color.parseColor("#00838F")); // Cor Ciano Profundo
        btnIdioma.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lpIdioma = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140);
        lpIdioma.setMargins(0, 0, 0, 40);
        btnIdioma.setLayoutParams(lpIdioma);

        // The listener reads prefs again on each click, instead of reusing idiomaAtual from build
        // time, so the checked item reflects a language chosen earlier in this same session.
        btnIdioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cria o seletor de idiomas
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.selecione_idioma));

                // Recupera o índice do idioma atualmente salvo para marcar o botão
                String idiomaSalvo = prefs.getString("idioma_teclado", "PT-BR");
                // Example: a stored "ES" gives index 2, the third entry of nomesIdioma; an unknown
                // code marks index 0.
                int itemMarcado = 0; // Padrão: Português (PT-BR)
                if (idiomaSalvo.equals("EN")) itemMarcado = 1;
                else if (idiomaSalvo.equals("ES")) itemMarcado = 2;

                // There is no confirm button: tapping an item saves the choice at once, relabels
                // the button and closes the dialog.
                builder.setSingleChoiceItems(nomesIdioma, itemMarcado, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Salva o código do idioma escolhido (PT-BR, EN ou ES)
                        prefs.edit().putString("idioma_teclado", codigosIdioma[which]).apply();

                        // Atualiza o texto do botão
                        btnIdioma.setText(activity.getString(R.string.idioma_prefixo) + " " + nomesIdioma[which].toUpperCase());

                        dialog.dismiss();
                        Toast.makeText(activity, activity.getString(R.string.idioma_alterado) + " " + nomesIdioma[which], Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
        });
        layoutPrincipal.addView(btnIdioma);

        Button btnAtivarTeclado = new Button(activity);
        btnAtivarTeclado.setText(activity.getString(R.string.ativar_config));
        btnAtivarTeclado.setTextColor(Color.WHITE);
        btnAtivarTeclado.setBackgroundColor(Color.parseColor("#005599"));
        LinearLayout.LayoutParams lpAtivarTeclado = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
        lpAtivarTeclado.setMargins(0, 0, 0, 20);
        btnAtivarTeclado.setLayoutParams(lpAtivarTeclado);
        btnAtivarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This action string is the value of Settings.ACTION_INPUT_METHOD_SETTINGS, the
                // system screen where keyboards are enabled.
                Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
                activity.startActivity(intent);
            }
        });
        layoutPrincipal.addView(btnAtivarTeclado);

        Button btnSelecionarTeclado = new Button(activity);
        btnSelecionarTeclado.setText(activity.getString(R.string.selecionar_teclado));
        btnSelecionarTeclado.setTextColor(Color.WHITE);
        btnSelecionarTeclado.setBackgroundColor(Color.parseColor("#006600"));
        LinearLayout.LayoutParams lpSelecionarTeclado = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150);
        lpSelecionarTeclado.setMargins(0, 0, 0, 40);
        btnSelecionarTeclado.setLayoutParams(lpSelecionarTeclado);
        btnSelecionarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "input_method" is the value of Context.INPUT_METHOD_SERVICE; the null check
                // skips the picker when the service cannot be obtained.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                if (imm != null) {
                    imm.showInputMethodPicker();
                }
            }
        });
        layoutPrincipal.addView(btnSelecionarTeclado);

        // Separador
        View line = new View(activity);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        line.setBackgroundColor(Color.parseColor("#444444"));
        layoutPrincipal.addView(line);

        // --- SWITCH IA ---
        Switch switchIA = new Switch(activity);
        // Written before any listener is attached, so the caller holds the reference even though
        // the switch's behaviour is wired only at the end of this method.
        switchRef[0] = switchIA; // Guarda referência
        switchIA.setText("Modo IA");
        switchIA.setTextColor(Color.parseColor("#4CAF50"));
        switchIA.setTextSize(14.0f);
        switchIA.setTypeface(null, Typeface.BOLD);

        // The access check decides whether the saved IA flag may be honoured at all.
        boolean temAuth = ConfiguracoesTeclado.temAcessoIAESubstituicao(acesso[0]);
        boolean salvoIA = prefs.getBoolean("modo_ia", false);

        // Limpeza forçada se perdeu o acesso
        if (!temAuth) {
            // Without access, the flag is forced off both for display and in prefs, so a true
            // value left from earlier cannot survive.
            salvoIA = false;
            prefs.edit().putBoolean("modo_ia", false).apply();
        }

        // setChecked runs before ModoIaSwitchListener is attached near the end, so restoring the
        // saved state never triggers that listener.
        switchIA.setChecked(salvoIA);
        LinearLayout.LayoutParams lpSwitchIA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSwitchIA.setMargins(10, 30, 10, 15);
        switchIA.setLayoutParams(lpSwitchIA);
        layoutPrincipal.addView(switchIA);

        // Its click listener, ApiConfigClickListener, is attached only near the end of the method,
        // together with the text and IA listeners.
        Button btnConfigurarAPI = new Button(activity);
        btnConfigurarAPI.setText(activity.getString(R.string.btn_config_api));
        btnConfigurarAPI.setTextColor(Color.WHITE);
        btnConfigurarAPI.setBackgroundColor(Color.parseColor("#FF9800"));
        LinearLayout.LayoutParams lpConfigurarAPI = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpConfigurarAPI.setMargins(10, 0, 10, 15);
        btnConfigurarAPI.setLayoutParams(lpConfigurarAPI);
        layoutPrincipal.addView(btnConfigurarAPI);

        // Wired later to ConfigMenuClickListener, which receives the shared access array.
        Button btnConfigurarTexto = new Button(activity);
        btnConfigurarTexto.setText(activity.getString(R.string.btn_config_texto));
        btnConfigurarTexto.setTextColor(Color.WHITE);
        btnConfigurarTexto.setBackgroundColor(Color.parseColor("#9C27B0"));
        LinearLayout.LayoutParams lpConfigurarTexto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpConfigurarTexto.setMargins(10, 0, 10, 15);
        btnConfigurarTexto.setLayoutParams(lpConfigurarTexto);
        layoutPrincipal.addView(btnConfigurarTexto);

        // Botão Temas
        Button btnTemas = new Button(activity);
        btnTemas.setText(activity.getString(R.string.btn_temas));
        btnTemas.setTextColor(Color.WHITE);
        btnTemas.setBackgroundColor(Color.parseColor("#E91E63"));
        LinearLayout.LayoutParams lpTemas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpTemas.setMargins(10, 0, 10, 15);
        btnTemas.setLayoutParams(lpTemas);
        layoutPrincipal.addView(btnTemas);

        // ThemeClickListener gets the activity and prefs; theme handling lives entirely in that
        // class.
        btnTemas.setOnClickListener(new ThemeClickListener(activity, prefs));

        // --- Switch Num Row ---
        Switch switchNumRow = new Switch(activity);
        switchNumRow.setText(activity.getString(R.string.sw_num_row));
        switchNumRow.setTextColor(Color.parseColor("#2196F3")); // Azul
        switchNumRow.setTextSize(14.0f);
        switchNumRow.setTypeface(null, Typeface.BOLD);
        // The saved value is applied before the listener below is attached, so restoring it does
        // not write it back.
        switchNumRow.setChecked(prefs.getBoolean("num_row", false));
        LinearLayout.LayoutParams lpSwitchNumRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSwitchNumRow.setMargins(10, 10, 10, 30);
        switchNumRow.setLayoutParams(lpSwitchNumRow);
        layoutPrincipal.addView(switchNumRow);

        switchNumRow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("num_row", isChecked).apply();
            }
        });

        // --- LÓGICA DO BOTÃO TAMANHO (Pequeno / Padrão / Grande) ---
        Button btnTamanho = new Button(activity);
        // Values 0, 1 and 2 mean small, standard and large, with 1 as default; any other stored
        // value shows the large label, because every value other than 0 or 1 falls to the last
        // branch.
        int tamAtual = prefs.getInt("tamanho", 1);
        String textoTam = tamAtual == 0 ? activity.getString(R.string.tamanho_pequeno)
                : (tamAtual == 1 ? activity.getString(R.string.tamanho_padrao)
                : activity.getString(R.string.tamanho_grande));

        btnTamanho.setText(textoTam);
        btnTamanho.setTextColor(Color.WHITE);
        btnTamanho.setBackgroundColor(Color.parseColor("#333333"));

        LinearLayout.LayoutParams lpTam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpTam.setMargins(10, 0, 10, 30);
        btnTamanho.setLayoutParams(lpTam);
        layoutPrincipal.addView(btnTamanho);

        btnTamanho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads prefs again rather than tamAtual and steps through 0 → 1 → 2 → 0; a stored
                // 2 gives (2+1)%3 = 0, and an out-of-range 5 gives 6%3 = 0, so each click leaves
                // the value back in range.
                int novoTam = (prefs.getInt("tamanho", 1) + 1) % 3;
                prefs.edit().putInt("tamanho", novoTam).apply();
                String txt = novoTam == 0 ? activity.getString(R.string.tamanho_pequeno)
                        : (novoTam == 1 ? activity.getString(R.string.tamanho_padrao)
                        : activity.getString(R.string.tamanho_grande));
                btnTamanho.setText(txt);
            }
        });

        // --- SONS TECLA ---
        Switch swSons = new Switch(activity);
        swSons.setText("Sons do Teclado");
        swSons.setTextColor(Color.WHITE);
        swSons.setTextSize(16);

        // Sound starts off when the key is missing, and the volume panel's visibility below
        // follows this same flag.
        boolean somAtivo = prefs.getBoolean("sons_tecla", false);
        swSons.setChecked(somAtivo);
        LinearLayout.LayoutParams lpSw = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSw.setMargins(10, 0, 10, 10);
        swSons.setLayoutParams(lpSw);
        layoutPrincipal.addView(swSons);

        // Slider de Volume
        LinearLayout layoutSlider = new LinearLayout(activity);
        layoutSlider.setOrientation(LinearLayout.VERTICAL);
        layoutSlider.setBackgroundColor(Color.parseColor("#222222"));
        layoutSlider.setPadding(20, 15, 20, 15);
        LinearLayout.LayoutParams lpSlider = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSlider.setMargins(10, 0, 10, 25);
        layoutSlider.setLayoutParams(lpSlider);
        // GONE, unlike INVISIBLE, also removes the panel's space, so the controls below move up
        // while sound is off.
        layoutSlider.setVisibility(somAtivo ? View.VISIBLE : View.GONE);

        TextView lblVolume = new TextView(activity);
        // Volume defaults to 100 and uses the slider's 0..100 range directly, with no scaling.
        int volAtual = prefs.getInt("vol_sons", 100);
        lblVolume.setText("Volume " + volAtual + "%");
        lblVolume.setTextColor(Color.parseColor("#FFEB3B"));
        layoutSlider.addView(lblVolume);

        SeekBar skVolume = new SeekBar(activity);
        skVolume.setMax(100);
        // Progress is set before the change listener exists, so restoring it fires no callback.
        skVolume.setProgress(volAtual);
        layoutSlider.addView(skVolume);
        layoutPrincipal.addView(layoutSlider);

        swSons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("sons_tecla", isChecked).apply();
                layoutSlider.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // The label follows every progress change, but only user drags are saved; programmatic
        // changes arrive with fromUser false and are not written.
        skVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lblVolume.setText("Volume " + progress + "%");
                if (fromUser) prefs.edit().putInt("vol_sons", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // --- VIBRAÇÃO ---
        Switch swVibrar = new Switch(activity);
        swVibrar.setText(activity.getString(R.string.sw_vibrar));
        swVibrar.setTextColor(Color.WHITE);
        swVibrar.setTextSize(16);
        // Vibration starts off when the key is missing; its intensity panel is shown or hidden
        // with it, like the sound panel.
        boolean vibAtiva = prefs.getBoolean("vibrar", false);
        swVibrar.setChecked(vibAtiva);
        LinearLayout.LayoutParams lpSwV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSwV.setMargins(10, 0, 10, 10);
        swVibrar.setLayoutParams(lpSwV);
        layoutPrincipal.addView(swVibrar);

        LinearLayout layoutSliderVib = new LinearLayout(activity);
        layoutSliderVib.setOrientation(LinearLayout.VERTICAL);
        layoutSliderVib.setBackgroundColor(Color.parseColor("#222222"));
        layoutSliderVib.setPadding(20, 15, 20, 15);
        LinearLayout.LayoutParams lpSliderV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSliderV.setMargins(10, 0, 10, 25);
        layoutSliderVib.setLayoutParams(lpSliderV);
        layoutSliderVib.setVisibility(vibAtiva ? View.VISIBLE : View.GONE);

        TextView lblVib = new TextView(activity);
        // Intensity is stored as a percentage, default 50, while the slider below counts 5% steps.
        int intensidadeVibAtual = prefs.getInt("vib_percent", 50); // % de 0 a 100
        String txtVib = activity.getString(R.string.lbl_intensidade);
        lblVib.setText(txtVib + " " + intensidadeVibAtual + "%");
        lblVib.setTextColor(Color.parseColor("#FFEB3B"));
        layoutSliderVib.addView(lblVib);

        SeekBar skVib = new SeekBar(activity);
        skVib.setMax(20); // 20 incrementos de 5%
        // Integer division maps the stored percent to a step: 50 → 10; a stored 52 would also give
        // 10, and the first user move then rewrites the value as a multiple of 5.
        skVib.setProgress(intensidadeVibAtual / 5);
        layoutSliderVib.addView(skVib);
        layoutPrincipal.addView(layoutSliderVib);

        swVibrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("vibrar", isChecked).apply();
                layoutSliderVib.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        skVib.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the step back to a percent: step 7 → 35%, and the maximum step 20 →
                // 100%.
                int percent = progress * 5;
                String txt = activity.getString(R.string.lbl_intensidade);
                lblVib.setText(txt + " " + percent + "%");
                if (fromUser) {
                    prefs.edit().putInt("vib_percent", percent).apply();
                    // "vibrator" is the value of Context.VIBRATOR_SERVICE; the buzz gives
                    // immediate feedback only while the user drags.
                    Vibrator v = (Vibrator) activity.getSystemService("vibrator");
                    // The duration is percent × 3 milliseconds, so 60% buzzes for 180 ms and 100%
                    // for 300 ms; at 0% the duration is zero.
                    if (v != null) v.vibrate(percent * 3); // Feedback tátil
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // --- OUVIR TECLA ---
        Switch swFalar = new Switch(activity);
        swFalar.setText(activity.getString(R.string.sw_voz));
        swFalar.setTextColor(Color.WHITE);
        swFalar.setTextSize(16);
        // Spoken keys start off by default; the speed panel below is tied to this flag the same
        // way the sound and vibration panels are.
        boolean falaAtiva = prefs.getBoolean("falar", false);
        swFalar.setChecked(falaAtiva);
        LinearLayout.LayoutParams lpSwF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSwF.setMargins(10, 0, 10, 10);
        swFalar.setLayoutParams(lpSwF);
        layoutPrincipal.addView(swFalar);

        LinearLayout layoutSliderVoz = new LinearLayout(activity);
        layoutSliderVoz.setOrientation(LinearLayout.VERTICAL);
        layoutSliderVoz.setBackgroundColor(Color.parseColor("#222222"));
        layoutSliderVoz.setPadding(20, 15, 20, 15);
        LinearLayout.LayoutParams lpSliderF = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSliderF.setMargins(10, 0, 10, 25);
        layoutSliderVoz.setLayoutParams(lpSliderF);
        layoutSliderVoz.setVisibility(falaAtiva ? View.VISIBLE : View.GONE);

        TextView lblVoz = new TextView(activity);
        // Velocidade da voz salva na chave tts_speed
        int velAtual = prefs.getInt("tts_speed", 50);
        String txtVoz = activity.getString(R.string.lbl_velocidade);
        lblVoz.setText(txtVoz + " " + velAtual + "%");
        lblVoz.setTextColor(Color.parseColor("#FFEB3B"));
        layoutSliderVoz.addView(lblVoz);

        SeekBar skVoz = new SeekBar(activity);
        skVoz.setMax(100);
        // Set before the listener is attached, so the restored speed is not written back.
        skVoz.setProgress(velAtual);
        layoutSliderVoz.addView(skVoz);
        layoutPrincipal.addView(layoutSliderVoz);

        swFalar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("falar", isChecked).apply();
                layoutSliderVoz.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        skVoz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label updates on every change, but only user-driven changes are saved, under
                // the same key read above.
                String txt = activity.getString(R.string.lbl_velocidade);
                lblVoz.setText(txt + " " + progress + "%");
                // Salva na chave tts_speed
                if (fromUser) prefs.edit().putInt("tts_speed", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // --- FONÉTICA ---
        Switch swFonetica = new Switch(activity);
        swFonetica.setText(activity.getString(R.string.sw_fonetica));
        swFonetica.setTextColor(Color.WHITE);
        swFonetica.setTextSize(16);
        // Phonetic mode is a plain on/off flag, default false, with no extra panel.
        boolean soletrarAtivo = prefs.getBoolean("fonetica", false);
        swFonetica.setChecked(soletrarAtivo);
        LinearLayout.LayoutParams lpSwFon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSwFon.setMargins(10, 0, 10, 15);
        swFonetica.setLayoutParams(lpSwFon);
        layoutPrincipal.addView(swFonetica);

        swFonetica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("fonetica", isChecked).apply();
            }
        });

        Button btnSejaMembro = new Button(activity);
        btnSejaMembro.setText(activity.getString(R.string.btn_seja_membro));
        btnSejaMembro.setTextColor(Color.WHITE);
        btnSejaMembro.setBackgroundColor(Color.parseColor("#673AB7"));
        btnSejaMembro.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lpSejaMembro = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpSejaMembro.setMargins(10, 0, 10, 15);
        btnSejaMembro.setLayoutParams(lpSejaMembro);
        layoutPrincipal.addView(btnSejaMembro);

        // Everything this button does is inside MembroClickListener, which receives only the
        // activity.
        btnSejaMembro.setOnClickListener(new MembroClickListener(activity));

        Button btnSobre = new Button(activity);
        btnSobre.setText(activity.getString(R.string.btn_sobre));
        btnSobre.setTextColor(Color.WHITE);
        btnSobre.setBackgroundColor(Color.parseColor("#4CAF50"));
        LinearLayout.LayoutParams lpSobre = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpSobre.setMargins(10, 0, 10, 40);
        btnSobre.setLayoutParams(lpSobre);
        layoutPrincipal.addView(btnSobre);

        // SobreClickListener also gets only the activity.
        btnSobre.setOnClickListener(new SobreClickListener(activity));

        // Botão Fechar
        Button btnFecharApp = new Button(activity);
        btnFecharApp.setText(activity.getString(R.string.fechar_aplicativo));
        btnFecharApp.setTextColor(Color.WHITE);
        btnFecharApp.setBackgroundColor(Color.parseColor("#F44336"));
        LinearLayout.LayoutParams lpFecharApp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130);
        lpFecharApp.setMargins(10, 0, 10, 40);
        btnFecharApp.setLayoutParams(lpFecharApp);
        layoutPrincipal.addView(btnFecharApp);

        btnFecharApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity finishes this activity and every activity below it in the task
                // that shares its affinity, closing the app's screens rather than only this one.
                activity.finishAffinity();
            }
        });

        // Attached last, after the IA switch's initial state was restored and possibly forced off,
        // so neither step reaches ModoIaSwitchListener; the listener receives the shared access
        // array, so a later access check there sees the current value.
        switchIA.setOnCheckedChangeListener(new ModoIaSwitchListener(acesso, prefs, activity));

        btnConfigurarTexto.setOnClickListener(new ConfigMenuClickListener(activity, prefs, acesso));

        btnConfigurarAPI.setOnClickListener(new ApiConfigClickListener(acesso, activity, prefs));

        // A ScrollView takes a single direct child, so the whole column goes in as one view;
        // setContentView then replaces whatever the activity showed before.
        scrollMenu.addView(layoutPrincipal);
        activity.setContentView(scrollMenu);
    }
}
