/*
 * Lets the user pick a token price for one payment channel and then starts payment for it.
 * newInstance stores the channel id and name as arguments. onCreateView reads them, starts
 * FetchListPrice with the id and makes the cancel button finish the activity. FetchListPrice shows
 * the progress bar, asks UserService for the channel's prices off the UI thread, then either
 * toasts an error or fills the list through ListPricesAdapter. Each price button opens a payment
 * web page or, when the channel name contains "google", starts in-app billing through the host
 * activity, which must then be a BuyTokenActivity.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrezo.qeepo.BuyTokenActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.WebViewActivity;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;
import com.renrezo.qeepo.utils.SettingUtil;

import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class DetailButtonBuyTokenFragment extends Fragment {

	private ProgressBar pBar;
	private ListView mListView;

	private List<CommonModel> listPrices;
	private ListPricesAdapter adapter;
	private Integer channelId;
	/**
	 * Kept for the tap handler, which picks web payment or in-app billing from it.
	 */
	private String channelName;

	/**
	 * Create the fragment through this method, because onCreateView reads "channelId" and
	 * "channelName" from the arguments.
	 */
	public static DetailButtonBuyTokenFragment newInstance(int channelId,
			String channelName) {
		DetailButtonBuyTokenFragment fragment = new DetailButtonBuyTokenFragment();
		Bundle args = new Bundle();
		args.putInt("channelId", channelId);
		args.putString("channelName", channelName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_buy_token_button,
				container, false);
		mListView = (ListView) v.findViewById(R.id.buytoken_listView);
		pBar = (ProgressBar) v.findViewById(R.id.buytoken_pBar);

		channelId = getArguments().getInt("channelId");
		channelName = getArguments().getString("channelName");

		listPrices = new ArrayList<CommonModel>();
		// Starts the price request as soon as the view exists; the list stays empty until
		// onPostExecute sets its adapter.
		new FetchListPrice().execute(channelId);

		v.findViewById(R.id.buytoken_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});

		return v;
	}

	private void populateDetailPaymentFragment() {
	}

	private class FetchListPrice extends AsyncTask<Integer, String, String> {

		private boolean isError = false;
		CommonModel returnModel;

		/**
		 * Returns null on success, with the response kept in returnModel. On failure it sets
		 * isError and returns a message, which onPostExecute shows in a toast.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			UserService service = new UserService(getActivity());
			try {
				returnModel = service.getPaymentPrice(params[0]);
			} catch (UnknownHostException e) {
				this.isError = true;
				// Unknown host and refused connection both map to the same no-connection text. Any
				// other exception passes its own message through.
				result = "No internet connection.";
			} catch (HttpHostConnectException e) {
				this.isError = true;
				result = "No internet connection.";
			} catch (Exception e) {
				this.isError = true;
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				if (isError) {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
							.show();
				} else {
					// equals(1) boxes to Integer, so the list is shown only when status_code is an
					// Integer holding 1. Any other value leaves the list empty.
					if (returnModel.getObject("status_code").equals(1)) {
						listPrices = (List<CommonModel>) returnModel
								.getObject("result");
						adapter = new ListPricesAdapter(listPrices);
						mListView.setAdapter(adapter);
					} else {
						if (returnModel.getObject("status_code").equals(0)) {

						}
					}
				}
			} catch (Exception e) {

			}
			// Reached after both branches and after any exception in the block, so the progress
			// bar is hidden in every case.
			pBar.setVisibility(View.GONE);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pBar.setVisibility(View.VISIBLE);
		}

	}

	private class ListPricesAdapter extends BaseAdapter {

		private List<CommonModel> pricesList;

		public ListPricesAdapter(List<CommonModel> pricesList) {
			this.pricesList = pricesList;
		}

		@Override
		public int getCount() {
			return pricesList.size();
		}

		@Override
		public Object getItem(int position) {
			return pricesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			View v = convertView;
			ViewHolder holder = null;
			if (convertView == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.layout_payment_channel, parent, false);
				holder = new ViewHolder();
				holder.btn = (Button) v.findViewById(R.id.payment_channel);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// "price" must be a Double for this cast. With "#,###.00" a price of 15000.0 is shown
			// as 15,000.00 and 0.5 as .50.
			Double price = (Double) item.getObject("price");
			DecimalFormat formatter = new DecimalFormat("#,###.00");
			String priceString = formatter.format(price);
			holder.btn.setText(item.getProperty("name") + " - Rp."
					+ priceString);

			// Set on every getView so that a recycled button pays for the price now at its
			// position.
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SettingUtil.getInstance(getActivity())
							.getProperty("user_id");
					String token = SettingUtil.getInstance(getActivity())
							.getProperty("token");
					String URL_STRING = getString(R.string.HOME_URL)
							+ getString(R.string.URL_PAYMENT_WEBVIEW);
					// With token "abc" and price id 7 this gives "token=abc&price_id=7". It is
					// sent to WebViewActivity as a separate "param" extra next to the URL.
					String URL_PARAM = "token=" + token + "&price_id="
							+ item.getObject("id").toString();

					// Google channels use in-app billing, others pay through a web page
					if (!channelName.toLowerCase().contains("google")) {
						Intent i = new Intent(getActivity(),
								WebViewActivity.class);
						i.putExtra("url", URL_STRING);
						i.putExtra("param", URL_PARAM);
						startActivity(i);
					} else {
						// This cast requires the host to be a BuyTokenActivity. The price id is
						// stored in its static SKU_GAS and passed as the product id to
						// launchPurchaseFlow, with the activity's own purchase-finished listener.
						BuyTokenActivity activity = ((BuyTokenActivity) getActivity());
						BuyTokenActivity.SKU_GAS = item.getObject("id")
								.toString();
						activity.mHelper.launchPurchaseFlow(getActivity(),
								BuyTokenActivity.SKU_GAS, 10001,
								activity.mPurchaseFinishedListener, "");
					}
				}
			});

			return v;
		}

	}

	private static class ViewHolder {
		Button btn;
	}
}
