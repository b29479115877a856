/*
 * Runs a one-shot AI rewrite on the text of the active input field. It reads the selection, or up
 * to 2000 characters before the cursor, builds a prompt from the chosen mode and the keyboard
 * language, and hands it to GerenciadorIA. When the answer arrives through IACallback, it replaces
 * the range that was read with the trimmed answer, then vibrates and speaks it. Work starts 250 ms
 * after the call on a main-looper Handler, and that same Handler is passed to GerenciadorIA.
 * Nothing happens unless the Context is TecladoPrincipal, whose input connection, speech and
 * vibration it drives.
 */
package com.valratec.tecladoptbr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

public class AssistenteTextoIA {

    /**
     * Shortcut for modes that need no target language; idiomaDestino becomes the empty string.
     */
    public static void processarAcaoRapida(Context context, String acaoMode) {
        processarAcaoComParametro(context, acaoMode, "");
    }

    /**
     * acaoMode must match one of the five mode names exactly, case included. Any other value
     * leaves the instruction empty, so the raw text alone becomes the prompt.
     */
    public static void processarAcaoComParametro(Context context, final String acaoMode, final String idiomaDestino) {
        if (!(context instanceof TecladoPrincipal)) return;
        final TecladoPrincipal principal = (TecladoPrincipal) context;

        Handler handler = new Handler(Looper.getMainLooper());
        // Everything below runs on the main looper 250 ms later, so the input connection is read
        // then, not at call time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputConnection ic = principal.getCurrentInputConnection();
                if (ic == null) return;

                // With flags 0 the selection comes back as plain text, or null when nothing is
                // selected.
                CharSequence selecao = ic.getSelectedText(0);
                boolean temSelecaoAtiva = (selecao != null && selecao.length() > 0);

                final String textoParaProcessar;
                // Quantidade de caracteres realmente lidos antes do cursor, incluindo espaços finais
                final int comprimentoLido;
                if (temSelecaoAtiva) {
                    textoParaProcessar = selecao.toString();
                    comprimentoLido = textoParaProcessar.length();
                } else {
                    CharSequence textoAntes = ic.getTextBeforeCursor(2000, 0);
                    // Only the prompt text is trimmed; comprimentoLido keeps the untrimmed length.
                    // Example: reading "  bom dia " gives the prompt text "bom dia" but a length
                    // of 10, so the surrounding spaces are replaced along with the words.
                    textoParaProcessar = textoAntes != null ? textoAntes.toString().trim() : "";
                    comprimentoLido = textoAntes != null ? textoAntes.length() : 0;
                }
                // The cursor as it is when the text is read: the replaced range ends there.
                final ExtractedText extLido = ic.getExtractedText(new ExtractedTextRequest(), 0);

                // An empty selection falls through to the before-cursor branch, so this fires only
                // when that text is missing or all whitespace.
                if (textoParaProcessar.isEmpty()) {
                    principal.falar("Não há texto para processar");
                    return;
                }

                // Any language other than EN or ES, including an unexpected stored value, gets the
                // Portuguese instructions.
                String idiomaAtivo = ConfiguracoesTeclado.configIdioma != null ? ConfiguracoesTeclado.configIdioma : "PT-BR";

                String promptInstrucao = "";
                if ("Formal".equals(acaoMode)) {
                    promptInstrucao = idiomaAtivo.equals("EN")
                            ? "Rewrite the following text in a strictly formal and professional tone, keeping the English language. Return only the revised text, nothing else: "
                            : idiomaAtivo.equals("ES")
                            ? "Reescribe el siguiente texto en un tono estrictamente formal y profesional, manteniendo el idioma Español. Devuelve solo el texto revisado, nada más: "
                            : "Reescreva o seguinte texto em um tom estritamente formal e profissional, mantendo o idioma Português do Brasil. Retorne apenas o texto revisado, sem aspas ou explicações: ";
                } else if ("Persuasivo".equals(acaoMode)) {
                    promptInstrucao = idiomaAtivo.equals("EN")
                            ? "Rewrite the following text in a highly persuasive and argumentative tone, responding strictly in English. Return only the revised text, nothing else: "
                            : idiomaAtivo.equals("ES")
                            ? "Reescribe el siguiente texto en un tono altamente persuasivo y argumentativo, respondiendo estrictamente en Español. Devuelve solo el texto revisado, nada más: "
                            : "Reescreva o seguinte texto em um tom altamente persuasivo e argumentativo, respondendo obrigatoriamente em Português do Brasil. Retorne apenas o texto revisado, sem aspas ou explicações: ";
                } else if ("Correcao".equals(acaoMode)) {
                    promptInstrucao = idiomaAtivo.equals("EN")
                            ? "Act as an English teacher. Correct only the grammar, spelling, and punctuation of the following text, without changing its style, and respond strictly in English. Return only the corrected text: "
                            : idiomaAtivo.equals("ES")
                            ? "Actúa como un profesor de español. Corrige solo la gramática, ortografía y puntuación del siguiente texto, sin alterar el estilo, y responde estrictamente en Español. Devuelve solo el texto corregido: "
                            : "Atue como um rigoroso professor de português. Corrija a gramática, ortografia e pontuação do seguinte texto, sem alterar o seu estilo original. Responda apenas com o texto final corrigido, em Português do Brasil: ";
                } else if ("Traduzir".equals(acaoMode)) {
                    // This prompt is always in Portuguese and names the target language from
                    // idiomaDestino, which is empty when reached via processarAcaoRapida.
                    promptInstrucao = "Atue como um tradutor profissional. Detecte o idioma original do texto a seguir e traduza-o perfeitamente para o idioma: " + idiomaDestino + ". Retorne única e exclusivamente o texto traduzido, sem aspas, sem explicações e sem adicionar texto extra: ";
                } else if ("Extrair".equals(acaoMode)) {
                    // Only the Portuguese wording names PIX key types and asks for a formatted
                    // list; the English and Spanish versions ask for payment keys with no format.
                    promptInstrucao = idiomaAtivo.equals("EN")
                            ? "Extract from the following text only the phone numbers, emails, payment keys, or links. Ignore the rest of the message and respond strictly with the extracted data: "
                            : idiomaAtivo.equals("ES")
                            ? "Extrae del siguiente texto solo los números de teléfono, correos electrónicos, claves de pago o enlaces. Ignora el resto del mensaje y responde solo con los datos extraídos: "
                            : "Extraia do seguinte texto apenas os números de telefone, e-mails, chaves PIX (CPF/CNPJ/E-mail/Aleatória) ou links. Ignore toda a enrolação da mensagem e responda única e exclusivamente com os dados extraídos formatados em lista: ";
                }

                // Each instruction ends with a colon and a space, so the user text follows it
                // directly in one string.
                final String promptFinal = promptInstrucao + textoParaProcessar;

                // ic, temSelecaoAtiva and extLido are captured from the read step and reused when
                // the answer arrives.
                GerenciadorIA.processar(context, promptFinal, handler, new GerenciadorIA.IACallback() {
                    @Override
                    public void onStartProcessamento() {
                        principal.falar("Processando com Inteligência Artificial");
                    }

                    @Override
                    public void onTextoProcessado(String respostaIA) {
                        // A blank answer is reported by voice and leaves the field untouched,
                        // before any batch edit is opened.
                        if (respostaIA == null || respostaIA.trim().isEmpty()) {
                            principal.falar("Erro ao processar texto");
                            return;
                        }

                        // Remove espaços nas extremidades da resposta
                        String respostaLimpa = respostaIA.trim();

                        // Inicia lote de operações de texto
                        ic.beginBatchEdit();

                        // With a selection, commitText writes over the selected range itself, so
                        // no explicit range is set.
                        if (temSelecaoAtiva) {
                            // Substitui diretamente o trecho selecionado
                            ic.commitText(respostaLimpa, 1);
                        } else {
                            // Se não há seleção, substituímos os caracteres que lemos antes do cursor
                            ExtractedText ext = extLido;
                            if (ext != null) {
                                // Uses the cursor as it was when the text was read, so text typed
                                // or a cursor moved while waiting does not shift the range.
                                int posCursor = ext.selectionStart;
                                // Calcula a posição inicial subtraindo o comprimento do texto lido
                                int inicioDelete = posCursor - comprimentoLido;
                                // Clamping keeps the start from going negative. Example: cursor at
                                // 40 with 10 characters read selects 30..40; cursor at 5 with 10
                                // read selects 0..5.
                                if (inicioDelete < 0) inicioDelete = 0;

                                // Seleciona o trecho original e substitui imediatamente por Commit Text
                                ic.setSelection(inicioDelete, posCursor);
                            }
                            // newCursorPosition 1 places the cursor just after the inserted
                            // answer.
                            ic.commitText(respostaLimpa, 1);
                        }

                        // Closes the batch opened above. No path between the two returns early, so
                        // each begin has its matching end.
                        ic.endBatchEdit();

                        principal.vibrar();
                        // The cleaned answer is read aloud, so the user hears the result without
                        // looking at the field.
                        principal.falar(respostaLimpa);
                    }

                    @Override
                    public void onError(String erro) {
                        // The error detail goes only to the Toast; speech gives a fixed message.
                        principal.falar("Erro na API");
                        Toast.makeText(context, "Erro: " + erro, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, 250);
    }
}
