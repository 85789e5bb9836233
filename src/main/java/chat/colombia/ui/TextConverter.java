/*
 * Scans the text from left to right. At each position, the longest matching emoticon code is
 * covered with an IconSpan holding a freshly loaded drawable, and the scan skips past it so
 * matches never overlap. CODES and ICONS are parallel arrays indexed together, and EmoticonSource
 * reads them too.
 */
package chat.colombia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;

import chat.colombia.R;

/**
 * Shows emoticon codes as images. The code text stays in the string, covered by an IconSpan.
 */
public class TextConverter {

    static final String[] CODES = {":)", ":(", ":D", ";)", ":P", ":O", ":'(", ":@", "8)", ":*", "<3", ":|",
            ":S", "(y)", "(n)", ":$", "(zz)", "(F)"};

    static final int[] ICONS = {R.drawable.emo_sonrisa, R.drawable.emo_triste, R.drawable.emo_risa,
            R.drawable.emo_guino, R.drawable.emo_lengua, R.drawable.emo_sorpresa, R.drawable.emo_llanto,
            R.drawable.emo_enojo, R.drawable.emo_gafas, R.drawable.emo_beso, R.drawable.emo_corazon,
            R.drawable.emo_serio, R.drawable.emo_confuso, R.drawable.emo_bien, R.drawable.emo_mal,
            R.drawable.emo_rubor, R.drawable.emo_sueno, R.drawable.emo_flor};

    public static Spannable convert(CharSequence text, Context ctx) {
        // The string keeps the code characters, so copying the text or reading its length still
        // sees them; only the drawing changes.
        SpannableString result = new SpannableString(text);
        String s = text.toString();

        for (int i = 0; i < s.length(); i++) {
            // The longest code starting here wins, so ":'(" is not read as ":'" plus "(".
            int best = -1;
            for (int c = 0; c < CODES.length; c++) {
                // The strict greater-than keeps the code listed first when two codes have equal
                // length.
                if (s.startsWith(CODES[c], i) && (best == -1 || CODES[c].length() > CODES[best].length()))
                    best = c;
            }
            if (best != -1) {
                // A drawable is loaded for each match, and its IconSpan sets the bounds on it when
                // drawing.
                Drawable d = ContextCompat.getDrawable(ctx, ICONS[best]);
                result.setSpan(new IconSpan(d), i, i + CODES[best].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Minus one because the loop's i++ follows; for example, "(zz)" found at 3 moves i
                // to 6, then to 7.
                i += CODES[best].length() - 1;
            }
        }

        return result;
    }
}
