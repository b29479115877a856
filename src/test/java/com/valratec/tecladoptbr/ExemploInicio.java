/*
 * Runs the keyboard service and the settings activity under Robolectric with native graphics, then
 * renders each root view and lists its texts. iniciarTecladoEMenu starts the local server, creates
 * the service and its input view, binds an EditText's connection the way BaseTeclado.abrirTeclado
 * does, and then opens MenuAppActivity. mostrar measures, lays out, draws and saves each view
 * before calling listarTextos, which walks the same tree.
 */
package com.valratec.tecladoptbr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start example: Robolectric plays the host. It starts the keyboard with an editor bound and
 * the settings screen, prints what each shows and saves a PNG of each under target/inicio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExemploInicio {

    @Test
    public void iniciarTecladoEMenu() throws Exception {
        local.ServidorLocal.iniciar();

        // create() runs the service's onCreate before onCreateInputView builds the view that is
        // drawn below.
        TecladoPrincipal teclado = Robolectric.buildService(TecladoPrincipal.class).create().get();
        View vista = teclado.onCreateInputView();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EditText campo = new EditText(app);
        app.setContentView(campo);
        EditorInfo info = new EditorInfo();
        InputConnection conexao = campo.onCreateInputConnection(info);
        // doStartInput cannot be called from this package, so it is called by reflection; it binds
        // the editor's connection and info to the service before the input view starts.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, teclado, "doStartInput",
                ClassParameter.from(InputConnection.class, conexao), ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        teclado.onStartInputView(info, false);
        // Runs the work posted during start-up, so the drawing and the toast check below see its
        // effects.
        ShadowLooper.idleMainLooper();
        mostrar("teclado", vista, 1080);
        // Prints null when no toast was shown.
        System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());

        // setup() takes the activity through create, start and resume, so onCreate has built the
        // menu before it is drawn.
        Activity menu = Robolectric.buildActivity(MenuAppActivity.class).setup().get();
        mostrar("menu", menu.getWindow().getDecorView(), 1080);
    }

    private static void mostrar(String nome, View vista, int largura) throws Exception {
        // The width is fixed at the given pixels and the height is unspecified, so the view takes
        // its full natural height instead of one screen.
        vista.measure(View.MeasureSpec.makeMeasureSpec(largura, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        vista.layout(0, 0, vista.getMeasuredWidth(), vista.getMeasuredHeight());
        // createBitmap rejects a zero height, so a view that measures 0 px tall still yields a
        // 1080 x 1 image.
        Bitmap imagem = Bitmap.createBitmap(vista.getMeasuredWidth(), Math.max(1, vista.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(imagem));
        File arquivo = new File("target/inicio/" + nome + ".png");
        arquivo.getParentFile().mkdirs();
        // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
        // stream even if compress fails.
        try (FileOutputStream saida = new FileOutputStream(arquivo)) { imagem.compress(Bitmap.CompressFormat.PNG, 100, saida); }
        StringBuilder textos = new StringBuilder();
        listarTextos(vista, textos);
        System.out.println(nome + " (" + arquivo.getPath() + "):" + textos);
    }

    /**
     * Hidden subtrees are skipped entirely. Buttons are TextViews, so their labels are listed too,
     * in depth-first order; empty texts are left out.
     */
    private static void listarTextos(View vista, StringBuilder textos) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) textos.append(" [").append(((TextView) vista).getText()).append(']');
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) listarTextos(grupo.getChildAt(i), textos);
        }
    }
}
