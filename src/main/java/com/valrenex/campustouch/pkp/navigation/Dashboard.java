/*
 * Builds the default dashboard of five modules, each with an icon and a hard-coded en_US name.
 * When the device locale is not exactly en_US, each module also gets a second name for the current
 * locale, taken from string resources. The modules are wrapped with VERSION into an
 * Organization.Dashboard.
 */
package com.valrenex.campustouch.pkp.navigation;

import android.content.Context;

import com.valrenex.campustouch.pkp.R;
import com.valrenex.tokknox.users.model.ImageFile;
import com.valrenex.tokknox.users.model.LocalizedText;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

//-------------------------------//
// Default dashboard for PKP     //
//-------------------------------//

public class Dashboard {

  /**
   * Version number handed to Organization.Dashboard together with the module list.
   */
  private static final int VERSION = 2;

  public static Organization.Dashboard getDefault(Context context) {
    Locale curLocale = Locale.getDefault();
    // Locale.equals compares language, country and variant, so en_GB or fr_FR count as not en_US
    // and get the extra localized name, while en_US itself keeps only the hard-coded English one.
    boolean isEnUS = curLocale.equals(Locale.US);
    // Locale.toString gives tags such as "en_US", which label each LocalizedText below.
    String enUS = Locale.US.toString();
    String curLocaleStr = curLocale.toString();

    Module messages = new Module("com.valrenex.gps.messages");
    messages.setIcon(new ImageFile(R.drawable.ic_module_messages_36dp));
    messages.addName(new LocalizedText(enUS, "Chats"));
    // A second name is added only for other locales, so an en_US device never holds two en_US
    // entries for the same module.
    if (!isEnUS) {
      messages.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_messages_name)));
    }

    Module contacts = new Module("com.valrenex.gps.contacts");
    contacts.setIcon(new ImageFile(R.drawable.ic_module_contacts_36dp));
    contacts.addName(new LocalizedText(enUS, "Contacts"));
    if (!isEnUS) {
      contacts.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_contacts_name)));
    }

    Module alerts = new Module("com.valrenex.gps.alerts");
    alerts.setIcon(new ImageFile(R.drawable.ic_module_alerts_36dp));
    alerts.addName(new LocalizedText(enUS, "Alerts"));
    if (!isEnUS) {
      alerts.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_alerts_name)));
    }

    Module calendar = new Module("com.valrenex.gps.calendar");
    calendar.setIcon(new ImageFile(R.drawable.ic_module_calendar_36dp));
    calendar.addName(new LocalizedText(enUS, "Calendar"));
    if (!isEnUS) {
      calendar.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_calendar_name)));
    }

    Module profiles = new Module("com.valrenex.pkp.profiles");
    profiles.setIcon(new ImageFile(R.drawable.ic_module_profiles_36dp));
    profiles.addName(new LocalizedText(enUS, "Profiles"));
    if (!isEnUS) {
      profiles.addName(new LocalizedText(curLocaleStr, context.getString(R.string.module_profiles_name)));
    }

    // The order of the adds below sets the dashboard order: messages, contacts, alerts, calendar,
    // then profiles.
    List<Module> modules = new ArrayList<>(6);
    modules.add(messages);
    modules.add(contacts);
    modules.add(alerts);
    modules.add(calendar);
    modules.add(profiles);
    return new Organization.Dashboard(VERSION, modules);
  }

} // End of class
