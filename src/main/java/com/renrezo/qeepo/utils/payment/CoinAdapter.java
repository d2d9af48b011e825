/*
 * Feeds a list of Coin objects to a list view, one row_coin row per coin showing count, price and
 * currency with a checkbox. Ticking a box writes straight into the matching Coin, and getBox later
 * collects every ticked coin, so selection state lives in the Coin objects rather than in the
 * views.
 */
package com.renrezo.qeepo.utils.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.util.ArrayList;

public class CoinAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Coin> mCoins;


    public CoinAdapter(Context cContext, ArrayList<Coin> coins) {
        mContext = cContext;
        mCoins = coins;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference and asks the list view to redraw; the adapter holds the caller's
     * list itself, so later changes to it show up on the next redraw.
     */
    public void setCoins(ArrayList<Coin> coins){
        mCoins = coins;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCoins.size();
    }

    @Override
    public Coin getItem(int pos) {
        return mCoins.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Rows are inflated without a parent, and a recycled row passed in is reused as it is.
            view = mInflater.inflate(R.layout.row_coin, null);
        }

        Coin c = getItem(position);

        ((TextViewCustom) view.findViewById(R.id.tv_row_coin))
                .setText(String.valueOf(c.getNumberOfCoins()));

        ((TextViewCustom) view.findViewById(R.id.tv_row_money))
                .setText(String.valueOf(c.getPrice()));

        ((TextViewCustom) view.findViewById(R.id.tv_row_money_label))
                .setText(c.getCurrency());

        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_row_coin);
        // The tag is set before setChecked so that the change callback fired by setChecked on a
        // recycled row updates the coin at this position rather than the one the row showed
        // before.
        cb.setOnCheckedChangeListener(myCheckChangList);
        cb.setTag(position);
        cb.setChecked(c.isChecked());
        return view;
    }

    // Listener For Checked items
    private CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            Coin coin = getItem((Integer) buttonView.getTag());
            coin.setChecked(isChecked);
        }
    };

    // Get For Checked items
    public ArrayList<Coin> getBox() {
        // Returns checked coins in list order; any number may be checked, and an empty list means
        // none is.
        ArrayList<Coin> box = new ArrayList<Coin>();
        for (Coin c : mCoins) {
            if (c.isChecked())
                box.add(c);
        }
        return box;
    }
}
