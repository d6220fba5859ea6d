package com.eltenix.core.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * True on the app's first run only: the first call leaves a mark in the app's files.
     */
    public static boolean isNewInstall(Context context) {
        File mark = new File(context.getFilesDir(), INSTALLATION);
        try {
            return mark.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }
}
