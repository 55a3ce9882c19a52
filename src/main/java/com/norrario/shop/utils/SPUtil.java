package com.norrario.shop.utils;

import android.content.Context;

/**
 * Reads the app's SharedPreferences, where the app records settings such as the privacy consent
 * "agree".
 */
public class SPUtil {
  public static final String FILE_NAME = "share_data";

  public static boolean getBoolean(Context context, String key, boolean defaultValue) {
    return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
  }
}
