/*
 * Shows one promotion's details and drives its redemption. On view creation the promotion id is
 * read from the host activity's intent. init then wires the redeem and share buttons and starts a
 * chained fetch: loadData gets the promotion, and only when that succeeds does loadPromotionLines
 * fetch its lines and hand both to PromotionDetailManager. redeem sends the user to login, an
 * email prompt, a line picker or straight to card selection, depending on login state, stored
 * email and how many lines there are. Coming back from login with RESULT_OK clears the container
 * and reruns init, so the page reloads and the request can now carry a card id.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.PromotionRedemptionSelectCardViewActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.manager.PromotionDetailManager;
import com.ixleno.gra.manager.SelectOptionView;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
Target:
    return : reload list

Parameter:
    String targetId
*/
public class PromotionDetailFragment extends GRAFragment{

    /**
     * Cleared in onActivityResult before init runs again after a successful login.
     */
    public LinearLayout layout_container;

    /**
     * A new manager is built on every init, so a reload after login starts from fresh manager
     * state.
     */
    PromotionDetailManager promotionDetailManager;
    /**
     * Emptied by init and replaced by loadPromotionLines; redeem uses its size to choose between
     * the picker, the direct path and doing nothing.
     */
    ArrayList<PromotionLine> promotionLines;
    TextView btn_redeem;
    SelectOptionView selectOptionView;
    /**
     * Null until loadData parses a non-empty response; the share button and redeem both check it
     * before use.
     */
    Promotion target;
    /**
     * Sent as promoID in both requests and forwarded as the "targetId" extra to the redemption
     * screen.
     */
    String targetId;

    /**
     * Request code for the login screen; onActivityResult reloads only when the result carries
     * this code.
     */
    int CODE_PROMO = 1001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_promotion_detail, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        layout_container = rootView.findViewById(R.id.layout_container);
        btn_redeem = rootView.findViewById(R.id.btn_redeem);

        // Taken from the host activity's intent, not from fragment arguments, so the fragment
        // depends on that activity's launch extras.
        targetId = getFragmentActivity().getIntent().getStringExtra("targetId");

        init();

        return rootView;
    }

    public void init(){
        // Starting with an empty list means a redeem tap that lands between loads finds zero lines
        // and starts nothing.
        promotionLines = new ArrayList<>();
        promotionDetailManager = new PromotionDetailManager(this);

        btn_redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeem();
            }
        });

        loadData();

        // Setting the listener again on a reload replaces the earlier one, so only one share
        // handler is ever active.
        getFragmentActivity().topNavBarManager.btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share text is the promotion name, a newline, then SHARE_PREFIX followed by
                // targetId. For example, targetId "42" gives the name on one line and the prefix
                // plus "42" on the next. target is set only once loadData has succeeded, so until
                // then the tap does nothing.
                if (target == null) return;
                String shareText = target.PromoName + "\n" + ServerLink.SHARE_PREFIX + targetId;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.TXT_ALL_Share)));
            }
        });
    }

    public void loadData(){
        ServerTaskManager stm = new ServerTaskManager();
        // Each request begins with the shared base parameters, and the promotion id and selected
        // country are added on top.
        HashMap params = App.me.serverParams();
        params.put("promoID", targetId);
        params.put("countryCode", App.me.currentFilter.selectedCountry.countryCode);

        // A card id is added only when the filter is ready, the card list exists and is non-empty,
        // and the user is logged in; otherwise the promotion is requested without one.
        if (App.me.currentFilter.isReady() && App.me.allCards != null && App.me.isLogined() && App.me.allCards.size() > 0){
            params.put("cardID", App.me.currentFilter.selectedCard.identifier());
        }

        stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_PROMOTION_PUBLIC, params, new GRAServerTaskListener(){

            @Override
            public void onStart() {
                super.onStart();
                // The spinner stays up across both requests. It is hidden here only on failure, or
                // later by loadPromotionLines.
                showLoading();
            }

            @Override
            public void onSuccess(String jsonStr){
                try{
                    // The content node is turned back into JSON and parsed twice: as generic maps,
                    // used only for the count check, and as Promotion objects, of which only the
                    // first is kept.
                    String objsJson = new Gson().toJson(json.get("content"));
                    Common.d("objsJson" + objsJson);

                    ArrayList<Map<String, Object>> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());
                    ArrayList<Promotion> promotions = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Promotion>>(){}.getType());

                    // An empty content array counts as a load failure, so the spinner is closed
                    // here because loadPromotionLines will not run.
                    if (objs.size() > 0){
                        //init promotions
                        target = promotions.get(0);
                        // The manager gets the promotion before the lines request starts, because
                        // loadPromotionLines reads target as well.
                        promotionDetailManager.target = target;
                        loadPromotionLines();
                    }else{
                        hideLoading();
                        showMsg(getString(R.string.TXT_MSG_Load_Error));
                    }

                }catch (Exception e){
                    // Any parsing exception ends the same way as an empty response: the spinner
                    // closes and a generic load error is shown.
                    e.printStackTrace();
                    hideLoading();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }
            }

            @Override
            public void onError(String error, String errCode, String msg){
                hideLoading();
                // Code "400" opens a dialog that cannot be cancelled and whose only button leaves
                // the page; any other error shows a message and keeps the page open. In both
                // branches a null msg falls back to the generic load error.
                if (errCode.equals("400")){
                    AlertDialog.Builder adb = new AlertDialog.Builder(me().getActivity());
                    adb.setCancelable(false);
                    String displayMsg = (msg == null) ? getString(R.string.TXT_MSG_Load_Error) : msg;
                    adb.setMessage(displayMsg);
                    adb.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                        }
                    });
                    adb.show();
                }else {
                    String displayMsg = (msg == null) ? getString(R.string.TXT_MSG_Load_Error) : msg;
                    showMsg(displayMsg);
                }
            }
        });
    }

    /**
     * Callback used by the line picker. For the "redeem" action the chosen line arrives as JSON
     * under the "target" key. It is parsed into a PromotionLine and re-serialized into the same
     * three extras that redeem uses for a single line. Any other action is ignored.
     */
    GridEvent gridEvent = new GridEvent() {
        @Override
        public void onClick(View targetView, int position, Bundle targetsBundle) {
            String action = targetsBundle.getString("action");
            if (action.equals("redeem")){
                String targetJson = targetsBundle.getString("target");
                PromotionLine tempOption = new Gson().fromJson(targetJson, new TypeToken<PromotionLine>(){}.getType());

                Intent i = new Intent(getFragmentActivity(), PromotionRedemptionSelectCardViewActivity.class);
                Bundle b = new Bundle();
                b.putString("targetOption", new Gson().toJson(tempOption));
                b.putString("targetId", targetId);

                b.putString("target", new Gson().toJson(target));
                Log.d("gridEvent", "target" + new Gson().toJson(target));
                Log.d("gridEvent", "targetOption" + new Gson().toJson(tempOption));
                i.putExtras(b);
                startActivity(i);

                //dismiss selectoptionview
                selectOptionView.dismiss();
            }
        }
    };

    /**
     * Runs only after loadData has set target, since each line's currency code is taken from
     * target.type().
     */
    public void loadPromotionLines(){
        ServerTaskManager stm = new ServerTaskManager();
        HashMap params = App.me.serverParams();
        params.put("promoID", targetId);

        stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_PROMOTION_LINE, params, new GRAServerTaskListener(){

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String jsonStr){
                // Closes the spinner that loadData opened, whether or not any lines come back.
                hideLoading();

                String objsJson = new Gson().toJson(json.get("content"));
                Common.d("loadPromotionLines_objsJson" + objsJson);
                ArrayList<Map<String, Object>> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

                //init promotionLines
                promotionLines = new ArrayList<>();
                for (int i=0; i<objs.size(); i++){
                    PromotionLine temp = new PromotionLine();
                    temp.json = objs.get(i);

                    promotionLines.add(temp);
                }

                //set currency code
                for (int i=0; i<promotionLines.size(); i++){
                    // Every line gets the promotion's type() as its currency code; with zero lines
                    // this loop does nothing.
                    promotionLines.get(i).currencyCode = target.type();
                }

                // The lines are assigned before setData so the manager has both the promotion and
                // its lines when it renders.
                promotionDetailManager.promotionLines = promotionLines;
                promotionDetailManager.setData(target);
            }

            @Override
            public void onError(String error, String errCode, String msg){
                hideLoading();
                String displayMsg = (msg == null) ? getString(R.string.TXT_MSG_Load_Error) : msg;
                showMsg(displayMsg);
            }
        });
    }

    /**
     * Not logged in leads to login. Logged in with no email leads to the email prompt. Otherwise
     * the tap is tracked, then the user either picks among several lines or goes straight to the
     * only line. With zero lines, or before the promotion has loaded, nothing happens.
     */
    public void redeem(){
        //check if user has login or not
        if (App.me.isLogined()){

            /**
             * must check if user has email or not before redeem
             */
            if (App.me.account.displayEmail().isEmpty()){
                // After a successful save, updateEmail calls redeem again, so the flow resumes
                // without another tap.
                askForEmail();
            }
            else if (target != null){
                //tracking
                HashMap<String, String> hashMap = new HashMap<>();
                // Tracking properties. Currency and category fall back to empty strings when the
                // filter has no selection.
                hashMap.put("childid", App.me.formatInteger(target.ID));
                hashMap.put("dealname", target.PromoName);

                String currencyCode = "";
                if (App.me.currentFilter.selectedCurrency != null){
                    currencyCode = App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString();
                }
                hashMap.put("dealcurrency", currencyCode);

                String categoryName = "";
                if (App.me.currentFilter.selectedCategory != null){
                    categoryName = App.me.currentFilter.selectedCategory.name();
                }
                hashMap.put("dealcategory", categoryName);

                App.me.trackEvent("Deal_tap_redeem", hashMap);

                // With two or more lines the picker opens and is kept in selectOptionView so
                // gridEvent can dismiss it after a choice.
                if (promotionLines.size() > 1){
                    selectOptionView = new SelectOptionView(this, gridEvent);
                    selectOptionView.show(promotionLines);
                }else{
                    // Exactly one line skips the picker; zero lines launch nothing.
                    if (promotionLines != null && promotionLines.size() > 0){
                        PromotionLine tempOption = promotionLines.get(0);

                        Intent i = new Intent(getFragmentActivity(), PromotionRedemptionSelectCardViewActivity.class);
                        Bundle b = new Bundle();
                        b.putString("target", new Gson().toJson(target));
                        b.putString("targetOption", new Gson().toJson(tempOption));
                        b.putString("targetId", targetId);
                        i.putExtras(b);
                        startActivity(i);
                    }
                }
            }

        }else{
            Intent i = new Intent(getFragmentActivity(), LoginActivity.class);
            Bundle b = new Bundle();
            // The login screen is asked to reload its parent; the result comes back through
            // onActivityResult with CODE_PROMO.
            b.putBoolean("reloadParent", true);
            i.putExtras(b);
            startActivityForResult(i, CODE_PROMO);  //login before redeem
        }
    }

    /**
     * ask for email and save it to current user account
     */
    private void askForEmail() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View viewInflated = inflater.inflate(R.layout.part_email_input, null, false);

        final EditText emailEditText = viewInflated.findViewById(R.id.emailEditText);
        final EditText emailConfirmEditText = viewInflated.findViewById(R.id.emailConfirmEditText);

        builder.setView(viewInflated);

        builder.setPositiveButton(getString(R.string.TXT_ALL_Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before validation, so an empty or mismatched entry shows a
                // message and the user has to tap redeem again.
                dialog.dismiss();
                String email = emailEditText.getText().toString();
                String emailConfirm = emailConfirmEditText.getText().toString();

                // email not empty and equal
                if(email.isEmpty() || emailConfirm.isEmpty() || !email.equals(emailConfirm)) {
                    showMsg(R.string.TXT_MSG_Email_Not_Match);
                } else {
                    updateEmail(email);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.TXT_ALL_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void updateEmail(String email){

        showLoading();

        HashMap params = App.me.serverParams();
        params.put("Email", email);

        stm.startPut(ServerLink.SERVER_PREFIX + ServerLink.CHANGE_EMAIL, params, new GRAServerTaskListener() {
            @Override
            public void onSuccess(String jsonStr) {
                hideLoading();
                // The account data is replaced with the response and redeem runs again, reading
                // displayEmail from the new data. If it is still empty, the prompt appears again.
                App.me.account.json = json;
                redeem();
            }

            @Override
            public void onError(String error, String errCode, String msg) {
                hideLoading();
                String displayMsg = (msg == null) ? getString(R.string.TXT_MSG_Load_Error) : msg;
                showMsg(displayMsg);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from login, so the button label always
        // matches the current login state.
        if (App.me.isLogined()){
            btn_redeem.setText(getString(R.string.TXT_PROMO_Redeem_Now));
        }else{
            btn_redeem.setText(getString(R.string.TXT_PROMO_Redeem_Login));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //refresh ui when log in
        if (resultCode == getFragmentActivity().RESULT_OK && requestCode == CODE_PROMO){
            // The container is cleared before init rebuilds the manager, rebinds the listeners and
            // reloads the promotion with the now logged-in parameters.
            layout_container.removeAllViews();
            init();
        }
    }
}
