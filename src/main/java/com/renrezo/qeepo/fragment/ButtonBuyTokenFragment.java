/*
 * Lists the payment channels returned by UserService as buttons, with a progress bar shown while
 * the request runs. A new fetch starts each time the view is created. Choosing a channel swaps a
 * detail fragment for that channel into the buy-token frame. Cancel finishes the hosting activity.
 */
package com.renrezo.qeepo.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.UserService;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class ButtonBuyTokenFragment extends Fragment {
	private ListView mListView;
	private ProgressBar pBar;
	private ListChannelAdapter adapter;
	private List<CommonModel> listChannels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_buy_token_button, container,
				false);

		mListView = (ListView) v.findViewById(R.id.buytoken_listView);
		pBar = (ProgressBar) v.findViewById(R.id.buytoken_pBar);

		// Starts empty and is replaced by the fetched list only when the request reports status 1.
		listChannels = new ArrayList<CommonModel>();

		// Because this runs in onCreateView, returning to this fragment from the back stack
		// fetches the channels again.
		new FetchListChannel().execute();
		
		v.findViewById(R.id.buytoken_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Closes the whole activity, not just this fragment.
				getActivity().finish();
			}
		});
		

		return v;
	}

	private class FetchListChannel extends
			AsyncTask<String, String, String> {
		CommonModel returnModel;
		private boolean isError = false;

		@Override
		protected String doInBackground(String... params) {
			UserService mService = new UserService(getActivity());

			try {
				// Host-lookup and connect failures below become a fixed toast message; other
				// exceptions pass their own message.
				returnModel = mService.getPaymentChannels();
			} catch (UnknownHostException uhe) {
				isError = true;
				return "No internet connection.";
			} catch (HttpHostConnectException hhce) {
				isError = true;
				return "No internet connection.";
			} catch (Exception ex) {
				isError = true;
				return ex.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				if (isError) {
					Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Status 1 binds the result list. Status 0 and any other code leave the list
					// as it was.
					if (returnModel.getObject("status_code").equals(1)) {
						listChannels = (List<CommonModel>) returnModel
								.getObject("result");

						adapter = new ListChannelAdapter(listChannels);
						mListView.setAdapter(adapter);

					} else if (returnModel.getObject("status_code").equals(0)) {

					}
				}

			} catch (Exception e) {

			}

			// Hidden after every outcome, including an exception in the try block.
			pBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pBar.setVisibility(View.VISIBLE);
		}
	}

	private class ListChannelAdapter extends BaseAdapter {
		private List<CommonModel> channelList;

		public ListChannelAdapter(List<CommonModel> channels) {
			channelList = channels;
		}

		@Override
		public int getCount() {
			return channelList.size();
		}

		@Override
		public Object getItem(int position) {
			return channelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommonModel item = (CommonModel) getItem(position);
			ViewHolder holder;
			View view;

			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.layout_payment_channel, parent, false);
				holder = new ViewHolder();

				holder.btn = (Button) view.findViewById(R.id.payment_channel);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// A name containing "google" in any case gets a fixed label; other names are shown as
			// they are.
			if (item.getProperty("name").toLowerCase().contains("google")) {
				holder.btn.setText("Credit Card/Pulsa (Tsel,Isat,XL)");
			} else {
				holder.btn.setText(item.getProperty("name"));
			}

			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// channel_id is cast to Integer and unboxed, so it must hold an Integer. The
					// title passed on is the raw name, not the label shown on the button.
					populateDetailPaymentFragment((Integer) item.getObject("channel_id"), item.getProperty("name"));
				}
			});

			return view;
		}
	}

	private static class ViewHolder {
		Button btn;
	}
	
	private void populateDetailPaymentFragment(int channelId, String title){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DetailButtonBuyTokenFragment fragment = DetailButtonBuyTokenFragment.newInstance(channelId, title);
		// Added to the back stack, so Back returns to the channel list.
		ft.replace(R.id.buytoken_framelayout, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();
	}
}
