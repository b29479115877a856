package com.valratec.tecladoptbr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.SessaoTeste;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shared set-up of the keyboard tests: the host's part (service created, editor bound, view
 * started), the test-only sign-in and lookups of keys in the keyboard's view.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTeclado {
    private static int contadorUsuarios = 0;
    protected TecladoPrincipal teclado;
    protected View vista;
    protected EditText campo;
    protected EditorInfo info;
    protected SharedPreferences prefs;

    @Before
    public void prepararBase() throws Exception {
        local.ServidorLocal.iniciar();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ConfigTeclado", Context.MODE_PRIVATE);
        prefs.edit().putString("idioma_teclado", "PT-BR").apply();
        // A device has an id; Robolectric's has none until one is set.
        // Each test has its own cache folder, and FileProvider keeps the roots of the first one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "aparelho-teste");
    }

    @After
    public void encerrarBase() {
        SessaoTeste.sair();
        local.ServidorLocal.limparRecusas();
    }

    /** Signs a new user in with this status in the database stand-in (null: no user node). */
    protected String entrarComo(String status, long limiteDispositivos) {
        String uid = "usuario" + (++contadorUsuarios);
        if (status != null) {
            Map<String, Object> no = new HashMap<>();
            no.put("status", status);
            no.put("limite_dispositivos", limiteDispositivos);
            FirebaseDatabase.getInstance().getReference("usuarios").child(uid).setValue(no);
        }
        SessaoTeste.entrar(uid);
        return uid;
    }

    /** Creates the keyboard, binds an editor to it and starts the input view, as the host does. */
    protected void abrirTeclado(EditorInfo editor) { abrirTeclado(editor, c -> c); }

    /** As above, handing the editor's connection over through envolver (e.g. a wrapper that records calls). */
    protected void abrirTeclado(EditorInfo editor, java.util.function.UnaryOperator<InputConnection> envolver) {
        teclado = Robolectric.buildService(TecladoPrincipal.class).create().get();
        vista = teclado.onCreateInputView();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        campo = new EditText(app);
        app.setContentView(campo);
        info = editor;
        InputConnection conexao = envolver.apply(campo.onCreateInputConnection(info));
        info.packageName = app.getPackageName();
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, teclado, "doStartInput",
                ClassParameter.from(InputConnection.class, conexao), ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        teclado.onStartInputView(info, false);
        ocioso();
    }

    protected void abrirTeclado() { abrirTeclado(new EditorInfo()); }

    protected static void ocioso() { ShadowLooper.idleMainLooper(); }

    /** Runs the main looper until the condition holds (for work done on background threads). */
    protected static void esperar(java.util.function.BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) { Thread.sleep(10); ocioso(); }
    }

    protected void clicar(int id) { vista.findViewById(id).performClick(); ocioso(); }

    /** Clicks the visible key whose label is this text. */
    protected void tecla(String rotulo) { acharTecla(vista, rotulo).performClick(); ocioso(); }

    protected static TextView acharTecla(View raiz, String rotulo) {
        TextView achada = procurar(raiz, rotulo);
        if (achada == null) throw new AssertionError("tecla não encontrada: " + rotulo);
        return achada;
    }

    private static TextView procurar(View v, String rotulo) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && rotulo.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = procurar(((ViewGroup) v).getChildAt(i), rotulo);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected String texto() { return campo.getText().toString(); }
}
