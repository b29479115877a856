package com.valratec.tecladoptbr;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Switch;

/**
 * Launcher activity of the settings screen. acesso[0] starts as "free" and follows every status
 * that the account check reports; a forced fall back to free turns the IA switch off.
 */
public class MenuAppActivity extends Activity {
    private final String[] acesso = {"free"};
    private final Switch[] switchRef = new Switch[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        GerenciadorFirebase.inicializarEVerificar(deviceId, this, new GerenciadorFirebase.FirebaseStatusCallback() {
            public void onStatusChanged(String novoStatus, boolean forcarVoltarParaFree) {
                acesso[0] = novoStatus;
                if (forcarVoltarParaFree && switchRef[0] != null) switchRef[0].setChecked(false);
            }
        });
        // Built after the first status, so the screen does not clear a premium user's Modo IA.
        ConstrutorMenuApp.construirMenuLogado(this, getSharedPreferences("ConfigTeclado", MODE_PRIVATE), acesso, getString(R.string.app_name), switchRef);
    }
}
