package com.raldatro.notes;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fonts a note can use: paths holds the asset paths, names the names shown. Entry 0 is the
 * system font, whose key of one character means no custom font.
 */
public class Fonts {

    public static final ArrayList<String> paths = new ArrayList<>(Arrays.asList("0",
            "fonts/DejaVuSans.ttf", "fonts/DejaVuSans-ExtraLight.ttf",
            "fonts/DejaVuSerif.ttf", "fonts/DejaVuSerif-Bold.ttf",
            "fonts/DejaVuSerif-Italic.ttf", "fonts/DejaVuSerif-BoldItalic.ttf",
            "fonts/DejaVuSansMono.ttf", "fonts/DejaVuSansMono-Bold.ttf",
            "fonts/DejaVuSansMono-Oblique.ttf", "fonts/DejaVuSansMono-BoldOblique.ttf",
            "fonts/DejaVuSerifCondensed.ttf", "fonts/DejaVuSerifCondensed-Bold.ttf",
            "fonts/DejaVuSerifCondensed-Italic.ttf", "fonts/DejaVuSerifCondensed-BoldItalic.ttf"));

    public static final ArrayList<String> names = new ArrayList<>(Arrays.asList("System",
            "Sans", "Sans Light",
            "Serif", "Serif Bold",
            "Serif Italic", "Serif Bold Italic",
            "Mono", "Mono Bold",
            "Mono Oblique", "Mono Bold Oblique",
            "Serif Condensed", "Serif Condensed Bold",
            "Serif Condensed Italic", "Serif Condensed Bold Italic"));
}
