/*
 * Lets the user choose which of their cards to redeem a promotion option with. The promotion and
 * the chosen option arrive as JSON intent extras. The eligible cards for the promotion id are
 * fetched, and then each card's points are refreshed by a chain of PUT calls, one card at a time.
 * The shared cards list and the updatePointApiCallCount index carry the chain's state, and only
 * after the last card succeeds does setView build the selection rows. Tapping a row asks the
 * server whether the option needs a delivery address, then opens either the address screen or the
 * confirmation screen, passing promotion, option and card as JSON.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.CardAddActivity;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.ProfileDeliveryAddressActivity;
import com.ixleno.gra.activity.PromotionRedemptionConfirmActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.CardSelectionViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromotionRedemptionSelectCardViewFragment extends GRAFragment{
    GRAFragmentActivity act;
    public LinearLayout layout_container;
    /**
     * Rows built by setView, in the same order as cards; the shown code only ever appends to it.
     */
    ArrayList<CardSelectionViewItem> cardViews = new ArrayList<>();
    /**
     * Replaced by loadUpdatePoints with each freshly fetched list; the points chain writes into
     * these objects and setView reads them.
     */
    ArrayList<Card> cards = new ArrayList<>();
    TextViewItem headerView,hintView,noCardLabelView;
    ButtonViewItem addBtnView;

    String targetId;
    Promotion target;
    PromotionLine targetOption;

    int updateCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base,container,false);
        super.onCreateView(inflater, container, savedInstanceState);
        act = getFragmentActivity();
        layout_container = rootView.findViewById(R.id.layout_container);
        // Promotion id, sent as the promoID parameter when the eligible cards are fetched.
        targetId = this.getFragmentActivity().getIntent().getStringExtra("targetId");

        String tempStr = this.getFragmentActivity().getIntent().getStringExtra("targetOption");
        Gson gson = new Gson();
        Type type = new TypeToken<PromotionLine>() {}.getType();
        // Gson returns null for a null string, so when the extra is absent targetOption is null,
        // and requireDeliveryAddress calls identifier() on it when a row is tapped.
        targetOption = gson.fromJson(tempStr, type);

        tempStr = this.getFragmentActivity().getIntent().getStringExtra("target");
        gson = new Gson();
        type = new TypeToken<Promotion>() {}.getType();
        target = gson.fromJson(tempStr, type);

        // init must run before loadCards, because the asynchronous callbacks reach setView, which
        // changes the visibility of the four views created in init.
        init();
        loadCards();
        return rootView;
    }

    public void init()
    {
        headerView = new TextViewItem(getFragmentActivity(),layout_container,getFragmentActivity().getString(R.string.TXT_PROMO_Select_Card));
        hintView = new TextViewItem(getFragmentActivity(),layout_container,getFragmentActivity().getString(R.string.TXT_PROMO_Select_Card_Hint));

        noCardLabelView = new TextViewItem(getFragmentActivity(),layout_container,getFragmentActivity().getString(R.string.TXT_PROMO_Select_Card_Empty));
        addBtnView = new ButtonViewItem(act, layout_container, act.getString(R.string.TXT_GRC_Add_Reward_Card));
        addBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.me.trackEvent("ChooseRewardsCard_tap_add");
                Intent intent = new Intent(getFragmentActivity(), CardAddActivity.class);
                startActivity(intent);
            }
        });
        // All four start hidden so nothing shows while loading; setView later shows either header
        // and hint, or the empty label and the add button.
        headerView.getView().setVisibility(View.GONE);
        hintView.getView().setVisibility(View.GONE);
        noCardLabelView.getView().setVisibility(View.GONE);
        addBtnView.getView().setVisibility(View.GONE);
        headerView.text.setTextSize(18);

    }

    /**
     * With a non-empty list, creates one selection row per card in list order and shows header and
     * hint; for example three cards give three rows. With a null or empty list it shows the empty
     * label and the add card button instead.
     */
    public void setView()
    {

        if(cards != null && cards.size() > 0)
        {
            for(int i =0 ; i < cards.size() ; i++)
            {
                final Card card = cards.get(i);
                final CardSelectionViewItem cardSelectionViewItem = new CardSelectionViewItem(getFragmentActivity(),layout_container);
                // Each row is drawn against the selected promotion line.
                cardSelectionViewItem.displayWithPromotionLine(card,this.targetOption);
                this.cardViews.add(cardSelectionViewItem);
                cardSelectionViewItem.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on rows whose clickable flag is false do nothing, so neither the
                        // event nor the address check fires for them.
                        if(cardSelectionViewItem.clickable)
                        {
                            HashMap<String,String> meta = new HashMap<>();
                            meta.put("cardid",card.identifier());


                            App.me.trackEvent("ChooseRewardsCard_tap_add",meta);
                            requireDeliveryAddress(card);
                        }
                    }
                });

            }
            headerView.getView().setVisibility(View.VISIBLE);
            hintView.getView().setVisibility(View.VISIBLE);
            noCardLabelView.getView().setVisibility(View.GONE);
            addBtnView.getView().setVisibility(View.GONE);
        }
        else
        {
            headerView.getView().setVisibility(View.GONE);
            hintView.getView().setVisibility(View.GONE);
            noCardLabelView.getView().setVisibility(View.VISIBLE);
            addBtnView.getView().setVisibility(View.VISIBLE);
        }

    }
    public void loadCards()
    {
        HashMap<String,String> p = App.me.serverParams();
        // Added to the common server parameters so that the response lists only the cards eligible
        // for this promotion.
        p.put("promoID",targetId);

        new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_ELIGIBLE_CARDS, p, new GRAServerTaskListener(){
            @Override
            public void onStart() {
                super.onStart();
                // The spinner stays up through the whole points chain; it is hidden on a load
                // error or by loadUpdatePoints or callUpdatePointApi when they finish.
                showLoading();
            }

            @Override
            public void onSuccess(String message) {
                try {

                    Gson gson = new Gson();
                    // The "content" array is reserialized and parsed as a list of maps, and each
                    // map becomes one Card's raw json. A parse exception hides loading and shows
                    // the load error.
                    String jsonString = gson.toJson(json.get("content"));
                    Type type = new TypeToken<ArrayList<Map<String, Object>>>() {}.getType();
                    ArrayList<Map<String, Object>> list = gson.fromJson(jsonString, type);
                    ArrayList<Card> cards = new ArrayList<>();
                    // An empty content array gives an empty list, which loadUpdatePoints handles.
                    // If content is missing, toJson yields "null", fromJson returns null, and
                    // list.size() throws into the catch.
                    for(int i=0 ; i<list.size(); i++)
                    {
                        Card card = new Card();
                        card.json = list.get(i);
                        cards.add(card);
                    }

                    loadUpdatePoints(cards);
                }catch (Exception e)
                {
                    e.printStackTrace();
                    hideLoading();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }

            }

            @Override
            public void onError(String response, String errorCode, String msg) {
                hideLoading();
                // The server's message is shown when present, otherwise the generic load error.
                String displayMsg = msg == null ? getString(R.string.TXT_MSG_Load_Error) : msg;
                showMsg(displayMsg);
            }
        });

    }
    /**
     * Resets both counters and stores the list. A null or empty list finishes at once with the
     * empty state; otherwise the points chain starts at index 0.
     */
    public void loadUpdatePoints(ArrayList<Card> cards)
    {
        this.updateCount=0;
        this.updatePointApiCallCount = 0;
        this.cards = cards;
        if(this.cards ==null)
        {
            hideLoading();
            setView();
            return;
        }

        if (this.cards.size() == 0)
        {
            hideLoading();
            setView();
            return;
        }
        else
        {
            // Reached only with at least one card, so index 0 is valid for the first call.
            callUpdatePointApi();
        }
    }

    /**
     * Index of the card the points chain is currently refreshing. It is reset to 0 when a new card
     * list arrives and when the whole chain succeeds.
     */
    int updatePointApiCallCount = 0;
    // Refreshes the points of one card per call, chaining to the next card until all are done
    public void callUpdatePointApi()
    {
        // Precondition: updatePointApiCallCount < cards.size(). loadUpdatePoints guarantees this
        // for the first call, and onSuccess checks it before each later call.
        String cardId = this.cards.get(this.updatePointApiCallCount).identifier();
        // The card id goes in the query string; the body parameters are only the common server
        // ones.
        String url = ServerLink.UPDATE_POINTS +"?id="+cardId;
        HashMap<String, String> params = App.me.serverParams();
        new ServerTaskManager().startPut(ServerLink.SERVER_PREFIX +url, params, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(String message) {
                try {
                    // Both balances pass through formatPoint. A missing key throws into the catch
                    // below, which stops the chain, hides loading and shows the load error.
                    cards.get(updatePointApiCallCount).updatePoints = App.me.formatPoint(json.get("PointsBalance").toString());
                    cards.get(updatePointApiCallCount).updateLimitedPoints = App.me.formatPoint(json.get("LimitedPointsBalance").toString());
                    // With three cards the index goes 0, 1, 2, then 3. Since 3 is not below 3, the
                    // else branch resets it to 0 and builds the view.
                    updatePointApiCallCount++;
                    if(updatePointApiCallCount < cards.size())
                    {
                        callUpdatePointApi();
                    }
                    else
                    {
                        //done
                        updatePointApiCallCount = 0;
                        hideLoading();
                        setView();

                    }


                }catch (Exception e)
                {
                    e.printStackTrace();
                    hideLoading();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }
            }

            @Override
            public void onError(String response, String errorCode, String msg) {
                // A failed call ends the chain here without calling setView. Cards already
                // refreshed keep their new balances.
                hideLoading();
                String displayMsg = msg == null ? getString(R.string.TXT_MSG_Load_Error) : msg;
                showMsg(displayMsg);
            }
        });
    }

    /**
     * Asks whether the selected line needs a delivery address and routes to the address screen or
     * straight to the confirmation screen.
     */
    public void requireDeliveryAddress(final Card card)
    {
        HashMap<String, String> p = App.me.serverParams();
        p.put("LineId",targetOption.identifier());
        new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX + ServerLink.REDEMPTION_REQUIRE_DELIVERY_ADDRESS, p, new GRAServerTaskListener(){
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String message) {
                try {

                    hideLoading();
                    // parseBoolean is true only for "true", ignoring case, so any other value goes
                    // to confirmation. A missing Value key throws; loading is already hidden, so
                    // only the message appears.
                    boolean result = Boolean.parseBoolean(json.get("Value").toString());
                    if(result)
                    {
                        editDeliveryAddress(card);
                    }
                    else
                    {
                        redemptionConfirm(card);
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }

            }

            @Override
            public void onError(String response, String errorCode, String msg) {
                hideLoading();
                String displayMsg = msg == null ? getString(R.string.TXT_MSG_Load_Error) : msg;
                showMsg(displayMsg);
                // After a failed check the address screen is still opened, once the message has
                // been shown.
                editDeliveryAddress(card);
            }
        });
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Passes option, promotion and card as JSON extras, plus targetCountries only when the
     * promotion lists at least one country.
     */
    public void editDeliveryAddress(Card card)
    {
        Intent intent = new Intent(this.getFragmentActivity(), ProfileDeliveryAddressActivity.class);

        Bundle bundle = new Bundle();

        String json = "";
        // target must be non-null here; it comes from the "target" intent extra.
        if(this.target.PromotionCountries != null && this.target.PromotionCountries.size()>0)
        {
            json = new Gson().toJson(this.target.PromotionCountries);
            bundle.putString("targetCountries", json);
        }

        json = new Gson().toJson(this.targetOption);
        bundle.putString("targetOption", json);

        json = new Gson().toJson(this.target);
        bundle.putString("target", json);


        json = new Gson().toJson(card);
        bundle.putString("targetCard", json);

        intent.putExtras(bundle);
        this.getFragmentActivity().startActivity(intent);
    }

    /**
     * Same extras as editDeliveryAddress except targetCountries, for lines that need no address.
     */
    public void redemptionConfirm(Card card)
    {
        Intent intent = new Intent(this.getFragmentActivity(), PromotionRedemptionConfirmActivity.class);

        Bundle bundle = new Bundle();

        String json = "";

        json = new Gson().toJson(this.targetOption);
        bundle.putString("targetOption", json);

        json = new Gson().toJson(this.target);
        bundle.putString("target", json);

        json = new Gson().toJson(card);
        bundle.putString("targetCard", json);

        intent.putExtras(bundle);
        this.getFragmentActivity().startActivity(intent);
    }
}
