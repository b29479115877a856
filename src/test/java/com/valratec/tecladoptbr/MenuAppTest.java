/*
 * Tests the settings screen. Each test opens MenuAppActivity through abrirMenu, clicks rows by
 * their visible label, and drives the latest dialog that Robolectric tracks. Results are checked
 * in the "ConfigTeclado" preferences and in the intents the application recorded. When a test
 * needs an account status, entrarComo must run before abrirMenu. Database writes made after the
 * menu opens reach the activity's status callback once the looper idles. The helpers at the end
 * search view trees in depth-first order, so an index n means the n-th match in that order.
 */
package com.valratec.tecladoptbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

/** A1-A7: the settings screen started as an activity, its buttons and dialogs clicked. */
public class MenuAppTest extends BaseTeclado {

    /** Records the keyboard picker, which Robolectric's own shadow does not. */
    @Implements(InputMethodManager.class)
    public static class SombraSeletor extends ShadowInputMethodManager {
        /**
         * Static because the shadow instance is not reachable from the test; the test that reads
         * it resets it first, since static state can outlive one test.
         */
        static boolean seletorAberto;
        /**
         * Replaces the shadow's method, so the picker call only sets the flag.
         */
        @Implementation protected void showInputMethodPicker() { seletorAberto = true; }
    }

    /**
     * Set by abrirMenu to the most recently opened screen; membroSobreEFecharAplicativo checks
     * that it is finishing.
     */
    private Activity menu;

    @Test
    public void idiomaSalvaEscolhaEAtualizaBotao() {
        abrirMenu();
        // The base set-up stores PT-BR, so the language row starts with this label.
        tecla("Idioma: PORTUGUÊS");
        // Item 1 of the language list is stored as "EN", and the row label is rebuilt to match.
        escolher(1);
        assertEquals("EN", prefs.getString("idioma_teclado", null));
        acharTecla(vista, "Idioma: INGLÊS");
    }

    @Test
    @Config(shadows = SombraSeletor.class)
    public void ativarESelecionarTeclado() {
        SombraSeletor.seletorAberto = false;
        abrirMenu();
        tecla("Ativar teclado nas configurações");
        // Each call takes the next recorded intent from the queue, so the calls must follow the
        // order in which the activities were started.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, proximaAtividade().getAction());
        tecla("Selecionar teclado");
        assertTrue(SombraSeletor.seletorAberto);
    }

    @Test
    public void modoIaPremiumSalvaEContinuaAoReabrir() {
        // Signing in before the menu is built lets the first status check see premium.
        entrarComo("premium", 1);
        abrirMenu();
        tecla("Modo IA");
        assertTrue(prefs.getBoolean("modo_ia", false));
        // A second, new activity; the switch is checked from the stored value, and the value is
        // still true, so building the screen does not clear it.
        abrirMenu();
        assertTrue(achar(vista, Switch.class, 0).isChecked());
        assertTrue(prefs.getBoolean("modo_ia", false));
    }

    @Test
    public void configurarApiProvedorEChaves() {
        entrarComo("premium", 1);
        abrirMenu();
        tecla("Configurar API");
        View api = dialogo();
        // Spinner 0 is the provider and spinner 1 is the model, in tree order. Choosing provider 1
        // stores its name and reloads the model list.
        selecionar(achar(api, Spinner.class, 0), 1);
        assertEquals("Groq", prefs.getString("provedor_api", null));
        assertEquals(GerenciadorIA.modelosGroq[0], achar(api, Spinner.class, 1).getSelectedItem());
        clicarEm(api, "Obter chave");
        assertEquals("https://console.groq.com/keys", proximaAtividade().getDataString());
        clicarEm(api, "Adicionar chave");
        preencherESalvar("minha", "gsk-123");
        // Keys are stored per provider as a JSON array of name and key objects.
        assertEquals("[{\"nome\":\"minha\",\"chave\":\"gsk-123\"}]", prefs.getString("groq_keys", null));
        clicarEm(api, "Gerenciar chaves");
        acharTecla(dialogo(), "minha");
        clicarEm(dialogo(), "Apagar");
        // Deleting the only key leaves an empty array rather than removing the preference.
        assertEquals("[]", prefs.getString("groq_keys", null));
    }

    @Test
    public void configurarTextoESubstituicoes() {
        entrarComo("premium", 1);
        abrirMenu();
        tecla("Configurar texto");
        View texto = dialogo();
        clicarEm(texto, "Maiúscula automática");
        clicarEm(texto, "Emojis com IA");
        // Correction starts on where access allows it: off, then on again.
        clicarEm(texto, "Correção ortográfica");
        clicarEm(texto, "Correção ortográfica");
        clicarEm(texto, "Nada");
        // "Nada" opens the list of finish options; item 2 is stored as finish_opt 2 and the row
        // then reads "Nova linha".
        escolher(2);
        assertTrue(prefs.getBoolean("auto_cap", false) && prefs.getBoolean("emoji_ia", false));
        assertTrue(prefs.getBoolean("correcao_ortografica", false));
        assertEquals(2, prefs.getInt("finish_opt", 0));
        acharTecla(texto, "Nova linha");
        clicarEm(texto, "Substituição de palavras");
        View subst = dialogo();
        clicarEm(subst, "Adicionar substituição");
        preencherESalvar("vc", "você");
        // The dictionary key carries the PT-BR language set by the base set-up.
        assertEquals("{\"vc\":\"você\"}", prefs.getString("substituicoes_dict_PT-BR", null));
        clicarEm(subst, "Gerenciar palavras");
        acharTecla(dialogo(), "vc -> você");
        clicarEm(dialogo(), "Apagar");
        assertEquals("{}", prefs.getString("substituicoes_dict_PT-BR", null));
    }

    @Test
    public void temasLinhaTamanhoSonsVibracaoVozEFonetica() {
        // No sign-in here: these rows are used without an account status.
        abrirMenu();
        tecla("Temas");
        escolher(3);
        assertEquals(3, prefs.getInt("tema_teclado", 0));
        tecla("Linha de números");
        tecla("Tamanho: padrão");
        tecla("Sons do Teclado");
        tecla("Vibração");
        tecla("Retorno por voz");
        tecla("Alfabeto fonético");
        // A step to the left on each slider, as a user with a keyboard or switch access does.
        for (SeekBar barra : todos(vista, SeekBar.class)) barra.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(prefs.getBoolean("num_row", false) && prefs.getBoolean("fonetica", false));
        assertEquals(2, prefs.getInt("tamanho", 1));
        acharTecla(vista, "Tamanho: grande");
        assertTrue(prefs.getBoolean("sons_tecla", false) && prefs.getBoolean("vibrar", false) && prefs.getBoolean("falar", false));
        // Each stored value is the slider's position after the single step to the left.
        assertEquals(95, prefs.getInt("vol_sons", 0));
        assertEquals(45, prefs.getInt("vib_percent", 0));
        assertEquals(45, prefs.getInt("tts_speed", 0));
        acharTecla(vista, "Intensidade 45%");
    }

    @Test
    public void membroSobreEFecharAplicativo() {
        abrirMenu();
        tecla("Seja membro");
        // The dialog is captured before the click, because a later getLatestDialog would return
        // whichever dialog opened after it.
        Dialog membro = ShadowDialog.getLatestDialog();
        clicarEm(dialogo(), "Quero ser membro");
        assertTrue(proximaAtividade().getDataString().startsWith("https://chat.whatsapp.com/"));
        assertFalse(membro.isShowing());
        tecla("Sobre");
        Dialog sobre = ShadowDialog.getLatestDialog();
        clicarEm(dialogo(), "Fechar");
        assertFalse(sobre.isShowing());
        tecla("Fechar aplicativo");
        // "Fechar aplicativo" finishes the activity.
        assertTrue(menu.isFinishing());
    }

    // Rules the screen rests on.

    @Test
    public void acessoLidoNoCliqueModoIaRestritoComLink() {
        String uid = entrarComo("premium", 1);
        abrirMenu();
        // The status changes to free after the menu was built; ocioso delivers the change to the
        // activity, and the switch listener reads the status at click time.
        FirebaseDatabase.getInstance().getReference("usuarios").child(uid).child("status").setValue("free");
        ocioso();
        tecla("Modo IA");
        Dialog restrito = ShadowDialog.getLatestDialog();
        assertEquals("Recurso restrito", shadowOf(restrito).getTitle());
        assertFalse(achar(vista, Switch.class, 0).isChecked());
        // The default of true makes this assert prove that false was actually stored.
        assertFalse(prefs.getBoolean("modo_ia", true));
        clicarEm(dialogo(), "Falar com os desenvolvedores");
        assertTrue(proximaAtividade().getDataString().startsWith("https://chat.whatsapp.com/"));
        // Opening the link also dismisses the restricted popup.
        assertFalse(restrito.isShowing());
    }

    @Test
    public void quedaForcadaParaFreeDesligaModoIa() {
        String uid = entrarComo("vip", 1);
        abrirMenu();
        tecla("Modo IA");
        Switch ia = achar(vista, Switch.class, 0);
        assertTrue(ia.isChecked());
        // With a limit of 1 device, registering a device other than "aparelho-teste" from the base
        // set-up is expected to make the account check force a fall back to free, which unchecks
        // the switch through switchRef.
        FirebaseDatabase.getInstance().getReference("usuarios").child(uid).child("aparelhos_registrados").setValue(Collections.singletonMap("x", "outro-aparelho"));
        ocioso();
        assertFalse(ia.isChecked());
    }

    @Test
    public void membroTemCorrecaoMasNaoSubstituicao() {
        // The member status allows spelling correction but not word replacement.
        entrarComo("membro", 1);
        abrirMenu();
        tecla("Configurar texto");
        View texto = dialogo();
        clicarEm(texto, "Correção ortográfica");
        clicarEm(texto, "Correção ortográfica");
        assertTrue(prefs.getBoolean("correcao_ortografica", false));
        clicarEm(dialogo(), "Substituição de palavras");
        assertEquals("Recurso restrito", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        clicarEm(dialogo(), "Falar com os desenvolvedores");
        assertTrue(proximaAtividade().getDataString().startsWith("https://chat.whatsapp.com/"));
    }

    @Test
    public void modeloGuardadoPorProvedorEListaVip() throws Exception {
        entrarComo("vip", 1);
        abrirMenu();
        tecla("Configurar API");
        View api = dialogo();
        Spinner provedor = achar(api, Spinner.class, 0), modelo = achar(api, Spinner.class, 1);
        selecionar(modelo, 1);
        selecionar(provedor, 2);
        // Each provider change fetches the VIP list; every fetch must land before switching back.
        esperar(() -> Thread.getAllStackTraces().values().stream().noneMatch(pilha -> java.util.Arrays.toString(pilha).contains("FetchModelosVipRunnable")));
        ocioso();
        // The first model of the VIP list served for this provider is selected and stored under
        // its own key.
        assertEquals("vip-local-rapido", modelo.getSelectedItem());
        assertEquals("vip-local-rapido", prefs.getString("nome_modelo_vip", null));
        // acharOculto is used because acharTecla skips views that are not visible.
        assertEquals(View.GONE, acharOculto(api, "Adicionar chave").getVisibility());
        selecionar(provedor, 0);
        // Switching back restores the model index stored for provider 0 rather than resetting it
        // to 0.
        assertEquals(1, modelo.getSelectedItemPosition());
        assertEquals(1, prefs.getInt("idx_gemini", 0));
    }

    @Test
    public void campoEmBrancoNaoSalvaChaveNemRegra() {
        entrarComo("premium", 1);
        abrirMenu();
        tecla("Configurar API");
        clicarEm(dialogo(), "Adicionar chave");
        // The key is only whitespace and trims to empty, so no key list is created at all.
        preencherESalvar("minha", " ");
        assertFalse(prefs.contains("gemini_keys"));
        tecla("Configurar texto");
        clicarEm(dialogo(), "Substituição de palavras");
        clicarEm(dialogo(), "Adicionar substituição");
        // A blank first field trims to empty, so SalvarRegraClickListener saves nothing and the
        // dictionary key is never written.
        preencherESalvar(" ", "você");
        assertFalse(prefs.contains("substituicoes_dict_PT-BR"));
    }


    private void abrirMenu() {
        menu = Robolectric.buildActivity(MenuAppActivity.class).setup().get();
        // The activity's content root, so tecla searches only the menu and not the dialogs.
        vista = menu.findViewById(android.R.id.content);
        ocioso();
    }

    /**
     * Always the latest dialog: after a click opens another one, call this again to reach it.
     */
    private static View dialogo() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static void clicarEm(View raiz, String rotulo) { acharTecla(raiz, rotulo).performClick(); ocioso(); }

    /**
     * Clicks a list item of the latest AlertDialog, which must be a list dialog.
     */
    private static void escolher(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); ocioso(); }

    private static void selecionar(Spinner s, int posicao) { s.setSelection(posicao); ocioso(); }

    private static Intent proximaAtividade() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /** Fills the two fields of the latest dialog and presses its positive button. */
    private static void preencherESalvar(String primeiro, String segundo) {
        View d = dialogo();
        achar(d, EditText.class, 0).setText(primeiro);
        achar(d, EditText.class, 1).setText(segundo);
        // Clicking the actual positive button runs the dialog's own listener, as a user tap would.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ocioso();
    }

    /**
     * Unlike acharTecla, this also matches buttons that are hidden or inside hidden parents.
     */
    private static View acharOculto(View raiz, String rotulo) {
        for (Button b : todos(raiz, Button.class)) if (rotulo.contentEquals(b.getText())) return b;
        throw new AssertionError(rotulo);
    }

    private static <T extends View> T achar(View raiz, Class<T> tipo, int n) { return todos(raiz, tipo).get(n); }

    /**
     * Pre-order walk that includes the root and ignores visibility.
     */
    private static <T extends View> List<T> todos(View v, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        if (tipo.isInstance(v)) achados.add(tipo.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) achados.addAll(todos(((ViewGroup) v).getChildAt(i), tipo));
        return achados;
    }
}
