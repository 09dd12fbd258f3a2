/*
 * Shows one voucher's details and lets the user act on it. onCreateView reads the voucher JSON
 * from the host activity's intent into target, and init builds the text, barcode and HTML sections
 * from it and chooses what the action button does. With online fulfillment the button verifies the
 * session and then offers either scanning, after a password check that opens ScannerActivity, or
 * showing the code full screen. For a consumed dmcGO voucher it requests a PDF link and queues a
 * download instead. Each server call shows the loading view on start and hides it before handling
 * the result.
 */
package com.ixleno.gra.fragment;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.ScannerActivity;
import com.ixleno.gra.activity.ShowBarcodeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Voucher;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.BarCodeView;
import com.ixleno.gra.widget.PasswordView;
import com.ixleno.gra.widget.TextViewItem;
import com.ixleno.gra.widget.WebViewItem;

import java.util.HashMap;

public class VoucherDetailFragment extends GRAFragment {

    /**
     * Request code for ScannerActivity. It is passed to the host activity's
     * startActivityForResult, so the scan result arrives at that activity under this code.
     */
    public static int CODE_SCANNER = 1000;

    /**
     * Container handed to every section that init builds.
     */
    public LinearLayout layout_container;

    TextViewItem optionsContentView;
    TextViewItem optionsContentChildView;
    TextViewItem durationLabelView;
    TextViewItem durationContentView;
    TextViewItem codeLabelView;
    BarCodeView codeContentView;
    TextViewItem detailsLabelView;
    WebViewItem detailsContentView;
    TextViewItem howtoUseLabelView;
    WebViewItem howtoUseContentView;
    TextViewItem termsLabelView;
    WebViewItem termsContentView;

    /**
     * Voucher parsed from the intent in onCreateView. init, both button flows and every request
     * read it, so it must be set before init runs.
     */
    Voucher target;

    /**
     * Action button. init either wires it to one of two flows or hides it.
     */
    TextView btn_use;

    String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before the superclass call, so it is already set when the
        // superclass method runs.
        rootView = inflater.inflate(R.layout.fragment_voucher_detail, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        layout_container = rootView.findViewById(R.id.layout_container);
        btn_use = rootView.findViewById(R.id.btn_use);

        // The intent must carry a target extra holding a Voucher as JSON. With no extra, json is
        // null, Gson returns a null target, and init then dereferences it.
        String json = getFragmentActivity().getIntent().getStringExtra("target");

        type = getFragmentActivity().getIntent().getStringExtra("type");

        Gson gson = new Gson();
        target = gson.fromJson(json, new TypeToken<Voucher>() {
        }.getType());

        init();

        return rootView;
    }

    /**
     * Builds every section against layout_container, fills the three HTML sections from the
     * voucher, and applies padding and bold text. It chooses the button's role last. Each item is
     * given layout_container when it is built; this method makes no addView call itself.
     */
    public void init() {
        // Options
        optionsContentView = new TextViewItem(getFragmentActivity(), layout_container, target.PromotionName);
        // The item-name row is optional. optionsContentChildView stays null when getItemName
        // returns null, and it is checked again before styling.
        if (target.getItemName() != null) {
            optionsContentChildView = new TextViewItem(getFragmentActivity(), layout_container, target.getItemName());
        }
        // Duration:
        durationLabelView = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_PROMO_Valid_From));
        durationContentView = new TextViewItem(getFragmentActivity(), layout_container, target.duration());
        // Redemption Code:
        codeLabelView = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_VOUCHER_Redemption_Code));
        codeContentView = new BarCodeView(getFragmentActivity(), layout_container, target.RedemptionCode);
        // Details
        detailsLabelView = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_PROMO_Details));
        detailsContentView = new WebViewItem(getFragmentActivity(), layout_container);
        // More Information
        howtoUseLabelView = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_PROMO_More_Information));
        howtoUseContentView = new WebViewItem(getFragmentActivity(), layout_container);
        // T&C
        termsLabelView = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_PROMO_Terms));
        termsContentView = new WebViewItem(getFragmentActivity(), layout_container);

        detailsContentView.setHtmlString(target.details());
        howtoUseContentView.setHtmlString(target.howTo());
        termsContentView.setHtmlString(target.terms());

        // 16 dp converted to pixels, used as the inner padding of the three HTML sections.
        int margin = App.dpToPx(16);

        detailsContentView.setPadding(margin);
        howtoUseContentView.setPadding(margin);
        termsContentView.setPadding(margin);

        // Adds 56 dp of space below the last section and no padding on the other sides.
        layout_container.setPadding(0, 0, 0, App.dpToPx(56));

        optionsContentView.text.setTextSize(18);

        optionsContentView.setTypefaceBold();
        if (optionsContentChildView != null) {
            optionsContentChildView.setTypefaceBold();
        }

        durationLabelView.setTypefaceBold();
        durationContentView.setTypefaceBold();

        codeLabelView.setTypefaceBold();

        detailsLabelView.setTypefaceBold();

        howtoUseLabelView.setTypefaceBold();

        termsLabelView.setTypefaceBold();

        // The checks run in order, and the first match wins. A fulfillment flag of exactly "True"
        // is matched case-sensitively, so "true" or null does not match. Only otherwise can the
        // dmcGO branch apply, and with neither the button is hidden.
        if (target.AllowOnlineFulfillment != null && target.AllowOnlineFulfillment.equals("True")) {
            btn_use.setVisibility(View.VISIBLE);
            btn_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callVerifyUserSessionApi();
                }
            });
        } else if ("dmcGO".equals(target.SpecialUsageType) && target.status().equals("Consumed")) {
            // Reached only for a dmcGO voucher whose status() is "Consumed". The constant-first
            // equals allows a null SpecialUsageType, but status() must not return null. The button
            // is relabelled for the PDF download.
            btn_use.setText(getString(R.string.TXT_VOUCHER_DMC));
            btn_use.setVisibility(View.VISIBLE);
            btn_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getVoucherLink();
                }
            });
        } else {
            btn_use.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends a GET with the app's base parameters to verify the session. The response body is not
     * read: any success opens the use options. An error shows the server's message, or the
     * load-error text when that message is null.
     */
    public void callVerifyUserSessionApi() {

        HashMap<String, String> pa = App.me.serverParams();

        ServerTaskManager stm = new ServerTaskManager();
        stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.VERIFY_USER_SESSION, pa, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String response) {
                hideLoading();
                showUseOptions();
            }

            @Override
            public void onError(String titleMsg, String code, String originalMsg) {
                hideLoading();
                showMsg(originalMsg == null ? getString(R.string.TXT_MSG_Load_Error) : originalMsg);
            }

        });
    }

    /**
     * Offers two choices in a dialog that cannot be dismissed by cancelling: index 0 goes through
     * the password check to the scanner, and index 1 shows the code full screen. Cancel only
     * closes the dialog.
     */
    void showUseOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
        builder.setCancelable(false);

        // The order of the two add calls sets the indexes tested in onClick, so swapping them
        // would swap the actions.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getFragmentActivity(), android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.TXT_VOUCHER_Scan_Barcode));
        arrayAdapter.add(getString(R.string.TXT_VOUCHER_Show_Barcode));

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    dialog.dismiss();
                    checkPasswordAlert();
                }
                if (which == 1) {
                    dialog.dismiss();
                    showBarcode();
                }
            }
        });

        builder.setNegativeButton(R.string.TXT_ALL_Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens ShowBarcodeActivity with the promotion name as the title extra and the redemption code
     * as the value extra, both read from target.
     */
    public void showBarcode() {
        Intent intent = new Intent(getFragmentActivity(), ShowBarcodeActivity.class);

        Bundle bundle = new Bundle();

        bundle.putString("title", target.PromotionName);
        bundle.putString("value", target.RedemptionCode);

        intent.putExtras(bundle);

        getFragmentActivity().startActivity(intent);
    }

    /**
     * Started through the host activity, so the result goes to that activity's onActivityResult
     * with CODE_SCANNER.
     */
    public void scanBarcode() {
        Intent intent = new Intent(getFragmentActivity(), ScannerActivity.class);
        getFragmentActivity().startActivityForResult(intent, CODE_SCANNER);
    }

    /**
     * Asks for the account password before scanning. The soft-input mode is set on the activity
     * window before the dialog is built. Done passes the typed text to checkPassword and then
     * closes the dialog; Back only closes it.
     */
    public void checkPasswordAlert() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with the fragment's view as parent but attachToRoot false lets the layout
        // root's parameters resolve without adding the view there. The builder then takes the
        // view.
        View dialogView = inflater.inflate(R.layout.part_alert_input, (ViewGroup) getView(), false);

        TextView title = dialogView.findViewById(R.id.title);
        TextView subTitle = dialogView.findViewById(R.id.subTitle);
        final PasswordView passwordView = dialogView.findViewById(R.id.input);

        title.setText(getString(R.string.TXT_MEMBER_Password));
        subTitle.setText(getString(R.string.TXT_MEMBER_Input_Password));

        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.TXT_ALL_Done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPassword(passwordView.getText().toString());
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Verifies the typed password with a POST to the login-verify path. When checkInputValue
     * returns true, the method stops before any request is made. An error shows the server text,
     * or the load-error fallback when that text is null.
     */
    public void checkPassword(String password) {

        if (checkInputValue(password, R.string.TXT_MEMBER_Password)) {
            return;
        }

        HashMap<String, String> pa = App.me.serverParams();
        // Adds the typed password to the base parameters under the key password.
        pa.put("password", password);

        ServerTaskManager stm = new ServerTaskManager();
        stm.startPost(ServerLink.SERVER_PREFIX + ServerLink.LOGIN_VERIFY, pa, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    hideLoading();

                    // Only an exact "Success" value opens the scanner. Any other value does
                    // nothing. A missing key throws, and the catch below shows the load error.
                    if (json.get("Value").toString().equals("Success")) {
                        scanBarcode();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }
            }

            @Override
            public void onError(String titleMsg, String code, String originalMsg) {
                hideLoading();

                showMsg(originalMsg == null ? getString(R.string.TXT_MSG_Load_Error) : originalMsg);
            }

        });
    }

    /**
     * Marks the voucher as used at a merchant by POSTing both ids in the query string. For
     * example, RedemptionCode A1 and MerchantID M9 give CONSUMED_VOUCHER +
     * "?RedemptionID=A1&MerchantID=M9", placed after the server prefix.
     */
    public void useVoucher(String MerchantID) {
        HashMap<String, String> pa = App.me.serverParams();

        ServerTaskManager stm = new ServerTaskManager();
        String consumedVoucherPara = ServerLink.CONSUMED_VOUCHER + "?RedemptionID=" + target.RedemptionCode + "&MerchantID=" + MerchantID;
        stm.startPost(ServerLink.SERVER_PREFIX + consumedVoucherPara, pa, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    hideLoading();

                    // Even in the success callback, a code of "404" counts as failure and shows
                    // the use-fail text. Any other code shows a success dialog that cannot be
                    // cancelled, whose Back button closes it and returns home.
                    if (code.equals("404")) {
                        showMsg(getString(R.string.TXT_VOUCHER_Use_Fail));
                    } else {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(me().getActivity());
                        builder.setCancelable(false);
                        builder.setMessage(getString(R.string.TXT_VOUCHER_Use_Success));
                        builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                App.me.goHome();
                            }
                        });
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String titleMsg, String code, String originalMsg) {
                hideLoading();

                // An empty message counts as missing here, unlike the other error handlers, so
                // both null and "" fall back to the use-fail text.
                showMsg(originalMsg == null || originalMsg.equals("") ? getString(R.string.TXT_VOUCHER_Use_Fail) : originalMsg);
            }

        });
    }

    /**
     * Requests a PDF link for the voucher with a PUT. The ID is sent with any trailing
     * dot-and-digits suffix removed, so "R100.3" becomes "R100" and an ID without such a suffix is
     * sent unchanged. On success the PDF is queued in the system download manager; on a 400 error
     * a dialog leads off the screen.
     */
    public void getVoucherLink() {

        // Extract the Redemption ID from target.ID by removing the ".n"
        String redemptionID = target.ID.replaceAll("\\.\\d+$", "");

        HashMap<String, String> pa = App.me.serverParams();

        ServerTaskManager stm = new ServerTaskManager();
        String getVoucherLinkPara = ServerLink.GET_VOUCHER_LINK + "?redemptionID=" + redemptionID;
        stm.startPut(ServerLink.SERVER_PREFIX + getVoucherLinkPara, pa, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    hideLoading();

                    // toJson turns a string value into a quoted JSON string, and the quotes are
                    // then stripped, so "abc" ends up as abc. A missing key gives the text null.
                    // HTML escaping is off, so a query string's "&" and "=" stay as they are.
                    String pdfURL = new GsonBuilder().disableHtmlEscaping().create().toJson(json.get("pdfurl")).replaceAll("\"", "");
                    // The redemption code goes through a default Gson, which escapes HTML
                    // characters, and then has its quotes stripped in the same way. The resulting
                    // text names the saved file.
                    String redemptionCode = new Gson().toJson(json.get("redemptionCode")).replaceAll("\"", "");

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfURL));
                    // For a redemption code ABC123, the file is ABC123.pdf. That name is used both
                    // as the notification title and as the file name under the public Downloads
                    // folder.
                    final String fileName = redemptionCode + ".pdf";
                    Common.d("log here : " + fileName);
                    request.setTitle(fileName);
                    request.setDescription("Downloading PDF...");
                    // The notification stays visible while the download runs and remains after it
                    // completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(getContext().DOWNLOAD_SERVICE);
                    // enqueue hands the download to the system service and returns at once, so the
                    // toast only reports that the download was queued.
                    downloadManager.enqueue(request);

                    Toast.makeText(getContext(), "PDF download started", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Loading was already hidden; a parse or download failure shows the load error.
                    Common.d("testing here" + e.toString());
                    e.printStackTrace();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }
            }

            @Override
            public void onError(String titleMsg, String code, String originalMsg) {
                hideLoading();
                // Only a code of "400" gets a dialog that cannot be cancelled. Its Back button
                // closes the dialog and calls the activity's onBackPressed to leave this screen.
                // Other codes show a plain message.
                if (code.equals("400")) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(me().getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(originalMsg == null ? getString(R.string.TXT_MSG_Load_Error) : originalMsg);
                    builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        }
                    });
                    builder.show();
                } else {
                    showMsg(originalMsg == null ? getString(R.string.TXT_MSG_Load_Error) : originalMsg);
                }
            }

        });
    }
}
