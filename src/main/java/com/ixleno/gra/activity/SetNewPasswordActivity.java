/*
 * Lets the user choose a new password using a token that arrives as an intent extra under
 * PARAM_Token. Two password fields and a save button are added to layout_container in order. save
 * checks both fields, then sends the token and both passwords in a PUT request. On success it
 * shows the server's Message and closes the screen; on failure it shows an error.
 */
package com.ixleno.gra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.PasswordViewItem;

import java.util.HashMap;

public class SetNewPasswordActivity extends GRAFragmentActivity {

  /**
   * Key of the intent extra that carries the token; callers must put the token under this key when
   * starting this activity.
   */
  public static String PARAM_Token = "PARAM_Token";

  LinearLayout layoutContainer;
  PasswordViewItem newPwInputView;
  PasswordViewItem confirmPwInputView;
  ButtonViewItem saveBtnView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_set_new_password);

    layoutContainer = findViewById(R.id.layout_container);

    // The input views add themselves to layoutContainer in creation order, so the new-password
    // field sits above the confirmation field and the save button.
    newPwInputView = new PasswordViewItem(me(), layoutContainer, getString(R.string.TXT_MEMBER_Password_New));
    confirmPwInputView =  new PasswordViewItem(me(), layoutContainer, getString(R.string.TXT_MEMBER_Password_Confirmation));

    saveBtnView = new ButtonViewItem(me(), layoutContainer, getString(R.string.TXT_ALL_Save));
    saveBtnView.getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        save();
      }
    });
  }

  public void save() {

    // Read from the launching intent on every save; if the extra is absent, a null Token is put
    // into the request.
    String token = getIntent().getStringExtra(PARAM_Token);

    // A true result from checkInputValue ends save before any request is sent; the confirmation
    // field is checked only after the new-password field passes.
    if(checkInputValue(newPwInputView.getText(), R.string.TXT_MEMBER_Password_New)) {
      return;
    }
    if(checkInputValue(confirmPwInputView.getText(), R.string.TXT_MEMBER_Password_Confirmation)) {
      return;
    }

    HashMap params = App.me.serverParams();
    params.put("Token", token);
    params.put("NewPassword", newPwInputView.getText());
    // Both passwords are sent as typed; no match between them is checked in this method.
    params.put("ConfirmPassword", confirmPwInputView.getText());

    stm.startPut(ServerLink.SERVER_PREFIX + ServerLink.SetNewPassword, params, new GRAServerTaskListener() {
      @Override
      public void onStart() {
        super.onStart();
        showLoading();
      }

      @Override
      public void onSuccess(String result_string) {
        hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(me());
        builder.setCancelable(false);
        // The dialog cannot be cancelled, so the only way out is Back, which dismisses it and
        // finishes the activity.
        builder.setMessage(json.get("Message").toString());
        builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
        });
        builder.show();
      }

      @Override
      public void onError(String errorCode, String errorMsgTitle, String errorMsg) {
        hideLoading();
        // Falls back to the generic load-error text when the server supplies no message.
        showMsg(errorMsg == null? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
      }
    });
  }
}
