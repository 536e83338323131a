/*
 * Lists the selectable display languages, each tied to a Locale, plus SYSTEM, which follows the
 * default locale, and HIDE. toString gives each entry's label and reads string resources for those
 * two special entries, so setResources must be called before either of them is shown.
 */
package com.dralevan.griddlersplus;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum Language {

    SYSTEM(null),
    HIDE(Locale.ROOT),
    EN(Locale.ENGLISH),
    TR(new Locale("tr")),
    ZH(Locale.CHINESE),
    RU(new Locale("ru")),
    JA(Locale.JAPANESE),
    ES(new Locale("es")),
    DE(Locale.GERMAN);

    public final Locale locale;
    public static Resources resources;

    Language(Locale locale) {
        this.locale = locale;
    }

    public static Language[] getAll() {
        return new Language[] {
                SYSTEM, HIDE, EN, TR, ZH, RU, JA, ES, DE
        };
    }

    public static void setResources(Resources resources) {
        Language.resources = resources;
    }

    public static List getLanguages(boolean excludeSpecial) {
        List list = new ArrayList();

        for (Language language : values())
            if (!excludeSpecial || language.locale != null && language.locale != Locale.ROOT)
                list.add(language);

        return list;
    }

    public String getLanguageCode() {
        return (this == SYSTEM ? Locale.getDefault() : locale).getLanguage();
    }

    @Override
    public String toString() {
        if (this == SYSTEM)
            return resources.getString(R.string.J7);
        if (this == HIDE)
            return resources.getString(R.string.I7);
        // Each language names itself in its own locale; for example, DE reads as Deutsch.
        return locale.getDisplayName(locale);
    }
}
