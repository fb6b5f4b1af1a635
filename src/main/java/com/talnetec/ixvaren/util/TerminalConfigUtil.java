/*
 * Parses and stores the terminal configuration JSON kept in AppLocalCache, using a Gson that
 * decodes BaseConfigItem through BaseConfigItemDeserializer. Saving first checks that the JSON
 * parses to a non-null object, so a bad payload leaves the stored config in place. The two check
 * methods return false on any failure, including a missing config, because the resulting exception
 * is swallowed.
 */
package com.talnetec.ixvaren.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.terminal.TerminalConfig;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.model.terminal.serializer.BaseConfigItemDeserializer;

public class TerminalConfigUtil {

  private static Gson gson = new GsonBuilder().registerTypeAdapter(BaseConfigItem.class, new BaseConfigItemDeserializer()).create();

  /**
   * Any parse error reaches the caller as a RuntimeException that wraps the Gson exception.
   */
  public static TerminalConfig getTerminalConfig() throws Exception {
    try {
      return gson.fromJson(AppLocalCache.getTerminalConfig(), TerminalConfig.class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void saveTerminalConfig(String json) {
    try {
      TerminalConfig terminalConfig = gson.fromJson(json, TerminalConfig.class);
      if (terminalConfig != null) {
        AppLocalCache.saveTerminalConfig(json);
      }
    } catch (Exception e) {
    }
  }

  //检查是否应该显示免责声明
  public static boolean checkNeedShowDisclaimer() {
    boolean is = false;
    try {
      is = getTerminalConfig().isDisclaimerVisibility();
    } catch (Exception e) {
    }
    return is;
  }

  public static boolean checkProfileInfoListNotNull() {
    boolean is = false;
    try {
      TerminalConfig terminalConfig = getTerminalConfig();
      if (terminalConfig.getProfileInfoConfigItems() != null
              && terminalConfig.getProfileInfoConfigItems().size() > 0) {
        is = true;
      }
    } catch (Exception e) {
    }
    return is;
  }
}
