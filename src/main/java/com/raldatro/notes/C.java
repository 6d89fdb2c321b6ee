package com.raldatro.notes;

import android.util.Log;
import android.view.View;

/**
 * Values and helpers shared by the whole app.
 */
public class C {

    /** Product ids: [0] the subscription, [1] the one-time upgrade. */
    public static final String[] products = {"notes_subscription", "notes_upgrade"};

    /** Key of the older in-app billing helper. No key is shipped. */
    public static final String base64EncodedPublicKey = "";

    /** Seconds after which a timestamp-named backup is deleted (30 days). */
    public static final long autoCleanup = 30L * 24 * 60 * 60;

    /** The line count LinedEditText drew last; NoteActivity resets it to -1. */
    public static int textLinesPrev = -1;

    /** The view NoteListFragment inflated last. */
    public static View notelistFragment;

    /** Swatch and line colour of each note colour (a note's data2 indexes these tables). */
    public static final Integer[] lineColors = {
            0xFFD94C97, 0xFFD94C7D, 0xFFD94C64, 0xFFD94E4C, 0xFFD9674C, 0xFFD9814C, 0xFFD99A4C, 0xFFD9B44C,
            0xFFD9CE4C, 0xFFCAD94C, 0xFFB1D94C, 0xFF97D94C, 0xFF7DD94C, 0xFF64D94C, 0xFF4CD94E, 0xFF4CD967,
            0xFF4CD981, 0xFF4CD99A, 0xFF4CD9B4, 0xFF4CD9CE, 0xFF4CCAD9, 0xFF4CB1D9, 0xFF4C97D9, 0xFF4C7DD9,
            0xFF4C64D9, 0xFF4E4CD9, 0xFF674CD9, 0xFF814CD9, 0xFF9A4CD9, 0xFFB44CD9, 0xFFCE4CD9, 0xFFD94CCA,
            0xFFD94CB1, 0xFFB26859, 0xFFB0B259, 0xFF64B259, 0xFF59B29B, 0xFF597DB2, 0xFF8259B2, 0xFFB25997
    };

    /** Background of each note colour. */
    public static final Integer[] backgroundColors = {
            0xFFFFB8DE, 0xFFFFB8D1, 0xFFFFB8C4, 0xFFFFB8B8, 0xFFFFC5B8, 0xFFFFD2B8, 0xFFFFDFB8, 0xFFFFECB8,
            0xFFFFF9B8, 0xFFF8FFB8, 0xFFEBFFB8, 0xFFDEFFB8, 0xFFD1FFB8, 0xFFC4FFB8, 0xFFB8FFB8, 0xFFB8FFC5,
            0xFFB8FFD2, 0xFFB8FFDF, 0xFFB8FFEC, 0xFFB8FFF9, 0xFFB8F8FF, 0xFFB8EBFF, 0xFFB8DEFF, 0xFFB8D1FF,
            0xFFB8C4FF, 0xFFB8B8FF, 0xFFC5B8FF, 0xFFD2B8FF, 0xFFDFB8FF, 0xFFECB8FF, 0xFFF9B8FF, 0xFFFFB8F8,
            0xFFFFB8EB, 0xFF612C22, 0xFF5F6122, 0xFF296122, 0xFF226150, 0xFF223B61, 0xFF3E2261, 0xFF61224D
    };

    /** Text colour readable on the background of the same index. */
    public static final Integer[] textColors = {
            0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121,
            0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121,
            0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121,
            0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121, 0xFF212121,
            0xFF212121, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF
    };

    public static void log(String msg) {
        Log.d("Notes", msg);
    }

    /** The time in whole seconds. */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The digits of a string. */
    public static String onlyNumbers(String text) {
        return text.replaceAll("[^0-9]", "");
    }
}
