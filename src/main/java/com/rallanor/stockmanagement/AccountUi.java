/*
 * Builds the Account page into app.content. A demo workspace gets only a sign-in prompt. A
 * signed-in workspace shows the user, subscription and billing details read from repo.data through
 * describe, plus a sign-out button and a password change form. A new password is checked on this
 * device first, then sent as a change_password request through app.work, and the page is rebuilt
 * once that returns.
 */
package com.rallanor.stockmanagement;

import javax.swing.JPasswordField;

import org.json.JSONObject;

/** The Account page: the signed-in account, password change and sign out. */
final class AccountUi {
  final DesktopApp app;

  AccountUi(DesktopApp application) {
    app = application;
  }

  /** Objects read as "key: value" pairs; anything else as its text. */
  static String describe(Object value) {
    // Only a JSONObject is split into pairs; null shows a dash and any other value its text, so a
    // missing field still renders.
    if (!(value instanceof JSONObject object)) return value == null ? "—" : String.valueOf(value);
    StringBuilder text = new StringBuilder();
    // Pairs after the first are joined by a dot separator, in the order keySet yields them: {name:
    // A, plan: B} gives "name: A · plan: B".
    for (String key : object.keySet()) text.append(text.length() == 0 ? "" : " · ").append(key).append(": ").append(object.opt(key));
    return text.toString();
  }

  void screen() {
    DesktopApp.Form form = new DesktopApp.Form();
    // A demo workspace has no account behind it, so the method returns early without sign-out or
    // password fields.
    if (app.repo.demo) {
      app.heading("Account", DesktopApp.button("Sign in", app::login));
      form.addText("You are exploring the offline demo workspace. Sign in to open your own account workspace on this device.");
      app.content.add(form.panel);
      return;
    }
    app.heading("Account", DesktopApp.button("Sign out", () -> {
      // Declining leaves the session untouched; otherwise the remembered session is dropped before
      // the login screen opens.
      if (!app.confirm("Sign out of this device? Your records stay here for your next sign-in.")) return;
      app.repo.forgetSession();
      app.login();
    }));
    var data = app.repo.data;
    form.addText("User: " + describe(data.opt("user")));
    form.addText("Subscription: " + describe(data.opt("subscription")));
    form.addText("Billing account: " + describe(data.opt("billing_account")));
    form.addText("Backup frequency: " + data.optString("backup_frequency", "daily"));
    JPasswordField current = new JPasswordField(), chosen = new JPasswordField(), repeated = new JPasswordField();
    form.field("Current password", current);
    form.field("New password", chosen);
    form.field("Repeat new password", repeated);
    form.add(DesktopApp.button("Change password", () -> {
      String password = new String(chosen.getPassword());
      // The checks run in this order and stop at the first failure, so nothing is sent to the
      // portal until all three pass.
      if (current.getPassword().length == 0) throw new Exception("Enter your current password.");
      if (!PasswordRules.valid(password))
        throw new Exception("Use at least 8 characters with a small letter, a capital letter, a number and a special character.");
      if (!password.equals(new String(repeated.getPassword()))) throw new Exception("The new passwords do not match.");
      JSONObject change = Repository.object("current_password", new String(current.getPassword()), "new_password", password);
      // The request runs as the work step; the message and page rebuild are the second callback,
      // which follows it.
      app.work("Changing password…", () -> app.repo.request("change_password", change), () -> {
        app.message("Password changed.");
        app.show("Account");
      });
    }));
    app.content.add(form.panel);
  }
}
