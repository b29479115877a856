package com.valratec.tecladoptbr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/** Key rows, emoji categories, dp conversion and the per-theme key styling. */
public class ConstrutorUI {

    // Letter rows. Shift and delete are added around the third row by MontadorLayout.
    public static final String[] layoutLetrasL1 = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
    public static final String[] layoutLetrasL2 = {"a", "s", "d", "f", "g", "h", "j", "k", "l"};
    public static final String[] layoutLetrasL3 = {"z", "x", "c", "v", "b", "n", "m"};

    // Spanish rows: ñ fills the second row, so it has no side padding.
    public static final String[] layoutLetrasL1_ES = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
    public static final String[] layoutLetrasL2_ES = {"a", "s", "d", "f", "g", "h", "j", "k", "l", "ñ"};
    public static final String[] layoutLetrasL3_ES = {"z", "x", "c", "v", "b", "n", "m"};

    // Accented letters page (mode 13)
    public static final String[] layoutMaisLetrasL1 = {"á", "à", "â", "ã", "é", "ê"};
    public static final String[] layoutMaisLetrasL2 = {"í", "ó", "ô", "õ", "ú"};
    public static final String[] layoutMaisLetrasL3 = {"ü", "ç", "ñ"};

    // Symbol pages. Delete is added at the end of the third row.
    public static final String[] layoutSimbolosP1_L1 = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    public static final String[] layoutSimbolosP1_L2 = {"@", "#", "$", "%", "&", "-", "+", "(", ")", "/"};
    public static final String[] layoutSimbolosP1_L3 = {"*", "\"", "'", ":", ";", "!", "?"};
    public static final String[] layoutSimbolosP2_L1 = {"~", "`", "|", "^", "=", "{", "}", "[", "]", "\\"};
    public static final String[] layoutSimbolosP2_L2 = {"€", "£", "¥", "¢", "°", "§", "<", ">", "_", "©"};
    public static final String[] layoutSimbolosP2_L3 = {"¡", "¿", "ª", "º", "…", "«", "»"};

    // Permanent number row
    public static final String[] layoutNumeros = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    // Emoji tabs; index 0 is recent, whose content comes from the saved list, not layoutEmojis[0].
    public static final String[] catNomes = {"🕒", "😀", "❤️", "👋", "🐶", "🍕", "⚽", "🚗", "💡"};

    public static final String[][] layoutEmojis = {
            {},
            {"😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "🙃", "😉", "😌", "😍", "🥰", "😘", "😗", "😋", "😛", "😜", "🤪", "😝", "🤗", "🤔", "🤨", "😐", "😑", "😶", "🙄", "😏", "😴", "😎", "🤓", "😕", "😟", "😮", "😲", "😳", "🥺", "😢", "😭", "😱", "😤", "😡", "🤯", "🥳", "😷"},
            {"❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔", "❣️", "💕", "💞", "💓", "💗", "💖", "💘", "💝", "💟", "💋", "😻", "💑", "💏", "🌹"},
            {"👋", "🤚", "✋", "🖖", "👌", "🤏", "✌️", "🤞", "🤟", "🤘", "🤙", "👈", "👉", "👆", "👇", "☝️", "👍", "👎", "✊", "👊", "👏", "🙌", "👐", "🤲", "🤝", "🙏", "💪", "✍️"},
            {"🐶", "🐱", "🐭", "🐹", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐮", "🐷", "🐸", "🐵", "🐔", "🐧", "🐦", "🦆", "🦉", "🐴", "🦋", "🐢", "🐍", "🐙", "🐬", "🐳", "🌵", "🌳", "🌻", "🌸", "🌈"},
            {"🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🥭", "🍍", "🥥", "🥑", "🍅", "🌽", "🥕", "🥔", "🍞", "🧀", "🥚", "🍳", "🍔", "🍟", "🍕", "🌭", "🌮", "🍝", "🍰", "🎂", "🍫", "🍿", "☕", "🍺", "🍷", "🥤"},
            {"⚽", "🏀", "🏈", "⚾", "🎾", "🏐", "🏉", "🎱", "🏓", "🏸", "🥊", "⛳", "🏆", "🥇", "🥈", "🥉", "🎮", "🎲", "🎯", "🎸", "🎹", "🎤", "🎧", "🎬"},
            {"🚗", "🚕", "🚙", "🚌", "🚎", "🏎️", "🚓", "🚑", "🚒", "🚐", "🚚", "🚲", "🛵", "🏍️", "✈️", "🚀", "🚁", "⛵", "🚢", "🚆", "🚇", "🏠", "🏫", "🏥", "⛪", "🏖️", "⛰️", "🌍"},
            {"💡", "📱", "💻", "⌨️", "🖨️", "📷", "📺", "⏰", "🔋", "🔑", "🔒", "✉️", "📦", "📚", "✏️", "📌", "✂️", "💰", "🎁", "🎈", "🎉", "⭐", "🔥", "✅", "❌", "❓", "❗", "💯"}
    };

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Colours a key for tema: 0 padrão (dark grey), 1 amarelo (high contrast yellow), 2 branco,
     * 3 bordas (outlined). Special keys get a different fill and, where needed, a border.
     */
    public static void estilizarTecla(Context context, TextView tecla, boolean especial, int tema) {
        int fundo, texto, borda = 0, larguraBorda = 0;
        if (tema == 1) {
            // Yellow keys with black text; special keys inverted
            fundo = especial ? Color.BLACK : Color.parseColor("#FFEB3B");
            texto = especial ? Color.parseColor("#FFEB3B") : Color.BLACK;
            borda = Color.parseColor("#FFEB3B"); larguraBorda = especial ? 2 : 0;
        } else if (tema == 2) {
            fundo = especial ? Color.parseColor("#BDBDBD") : Color.WHITE;
            texto = Color.BLACK;
            borda = Color.parseColor("#9E9E9E"); larguraBorda = 1;
        } else if (tema == 3) {
            // Dark fill so the text stays readable whatever the keyboard background
            fundo = especial ? Color.parseColor("#333333") : Color.parseColor("#121212");
            texto = Color.WHITE;
            borda = especial ? Color.parseColor("#00838F") : Color.WHITE; larguraBorda = 2;
        } else {
            fundo = especial ? Color.parseColor("#555555") : Color.parseColor("#333333");
            texto = Color.WHITE;
        }

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fundo);
        bg.setCornerRadius(dpToPx(context, 6));
        if (larguraBorda > 0) bg.setStroke(dpToPx(context, larguraBorda), borda);
        tecla.setBackground(bg);
        tecla.setTextColor(texto);
        // Button's default minimum sizes and all caps would break the rows and the shift label
        tecla.setMinWidth(0); tecla.setMinimumWidth(0);
        tecla.setMinHeight(0); tecla.setMinimumHeight(0);
        tecla.setAllCaps(false);
    }
}
