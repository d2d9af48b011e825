/*
 * Shows one artist's messages as a list, with the artist's name and background image, after
 * fetching the list in the background by the id of the artist model passed in the arguments.
 * onCreateView binds the views, sets the action bar title and starts FetchList. On status 1,
 * FetchList installs a new ListMessageAdapter. On status 0, it calls the unauthorized handler or
 * shows the error as a toast. Tapping a row replaces the tab content with a DetailMessageFragment
 * for that message and adds it to the back stack. The options menu opens the artist summary or the
 * post screen, and a successful return from the post screen fetches the list again.
 */
package com.renrezo.qeepo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renrezo.qeepo.PostMediaInMessageActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.SummaryArtistActivity;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AnimateFirstDisplayListener;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class DetailMessageUserFragment extends Fragment {

    /**
     * Replaced as a whole on each successful fetch, and the new adapter receives the same
     * reference.
     */
    private List<CommonModel> list;
    private ListView mListView;
    private ListMessageAdapter adapter;
    private ProgressBar pBar;
    private ImageView imgProfile;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private TextViewCustom textUsername;
    private TextViewCustom textName;

    /**
     * The artist model from the arguments. Its name, background_image and id feed the header, the
     * menu actions and every fetch.
     */
    private CommonModel commonModel;

    /**
     * Ids 2 and 3 are the items added in onCreateOptionsMenu. Any other id, up included, pops the
     * back stack. Request code 1 is the one onActivityResult checks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2) {
            Intent i = new Intent(getActivity(), SummaryArtistActivity.class);
            i.putExtra("item", commonModel);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);
        } else if (item.getItemId() == 3) {
            Intent i = new Intent(getActivity(), PostMediaInMessageActivity.class);
            i.putExtra("idArtis", String.valueOf(commonModel.getObject("id")));
            startActivityForResult(i, 1);
        } else {
            getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public DetailMessageUserFragment() {
        // Required empty public constructor
    }

    public static DetailMessageUserFragment newInstance(CommonModel item) {
        DetailMessageUserFragment fragment = new DetailMessageUserFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The order values 1 and 2 put info before message, and SHOW_AS_ACTION_ALWAYS keeps both
        // as icons in the bar.
        MenuItem info_item = menu.add(Menu.NONE, 2, 1, "info");
        info_item.setIcon(R.drawable.ic_action_info);
        info_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem messageItem = menu.add(Menu.NONE, 3, 2, "message");
        messageItem.setIcon(R.drawable.ic_add_message);
        messageItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        commonModel = (CommonModel) getArguments().getSerializable("Item");

// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_detail_message_user, container, false);

        //Image Profile & Background
        imgProfile = (ImageView) v.findViewById(R.id.detailMessageUser_image);

        //ListView
        mListView = (ListView) v.findViewById(R.id.detailMessageUser_listView);

        //TextView
        textUsername = (TextViewCustom) v.findViewById(R.id.detailMessageUser_username);
        textName = (TextViewCustom) v.findViewById(R.id.detailMessageUser_name);

        //ProgressBar
        pBar = (ProgressBar) v.findViewById(R.id.detailMessageUser_pBar2);

        ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "          " + commonModel.getProperty("name"), ActionBarUtils.TypeActionBar.FRAGMENTBACKWITHOPTIONMENU);

    //Name
    textName.setText(commonModel.getProperty("name"));

    //Image Profile
    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) +commonModel.getProperty("background_image"), imgProfile, ImageLoaderUtil.getGlobalOption(),animateFirstListener);

        // Runs on every view creation, so the view rebuilt when a detail screen is popped from the
        // back stack fetches the list again.
        new FetchList().execute(String.valueOf(commonModel.getObject("id")));

        return v;
}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1 triggers a refetch, and the returned intent is not read.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            new FetchList().execute(String.valueOf(commonModel.getObject("id")));
        }
    }

    /**
     * Replaces the main_tabcontent container in the hosting activity. addToBackStack lets
     * DetailMessageFragment's popBackStack return to this list.
     */
    private void populateDetailMessageFragment(CommonModel param) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DetailMessageFragment detailMessageFragment = DetailMessageFragment.newInstance(param);
        fragmentTransaction.replace(R.id.main_tabcontent, detailMessageFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    //Fetch Messages Of The Artist
    private class FetchList extends AsyncTask<String, String, String> {
        CommonModel returnModel;
        private boolean error = false;

        @Override
        protected void onPreExecute() {
            // Shown before each fetch and hidden in onPostExecute after every outcome, because the
            // hide sits outside the try.
            pBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            ArtistService service = new ArtistService(getActivity());
            try {
                returnModel = service.getAllListMessageByArtist(params[0]);
            } catch (UnknownHostException uhe) {
                error = true;
                return "No internet connection.";
            } catch (HttpHostConnectException uhe) {
                error = true;
                return "No internet connection.";
            } catch (Exception ex) {
                error = true;
                return ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                if (error) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else {
                    if (returnModel.getObject("status_code").equals(1)) {
                        // Unchecked cast: the result entry must hold a List of CommonModel, or the
                        // exception is swallowed below and the list stays as it was.
                        list = (List<CommonModel>) returnModel.getObject("result");
                        adapter = new ListMessageAdapter(list);
                        mListView.setAdapter(adapter);
                    } else if (returnModel.getObject("status_code").equals(0)) {
                        // The comparison with "unauthorized" ignores case, and any other error
                        // text is shown as it came.
                        if (returnModel.getProperty("errors").equalsIgnoreCase("unauthorized")) {
                            AuthorizedUtil.unAuthorized(getActivity());
                        } else {
                            Toast.makeText(getActivity(), returnModel.getProperty("errors"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } catch (Exception ex) {
            }
            pBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the list passed in. Row views are reused through a ViewHolder kept in each
     * view's tag.
     */
    private class ListMessageAdapter extends BaseAdapter {

        private List<CommonModel> messageList;

        public ListMessageAdapter(List<CommonModel> list) {
            this.messageList = list;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int i) {
            return messageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            final CommonModel item = (CommonModel) getItem(i);
            ViewHolder holder;
            // A null view means there is no recycled row, so the row is inflated and its holder is
            // created and stored. Otherwise the stored holder is reused.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.layout_detail_message_user, viewGroup, false);
                holder = new ViewHolder();
                holder.message = (TextView) v.findViewById(R.id.layoutDetailMessage_message);
                holder.flag = (ImageView) v.findViewById(R.id.layoutDetailMessage_indicator);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }


            holder.message.setText(item.getProperty("body"));

            // Only the status "unanswered" gives a red flag and bold text, and any other value
            // gives green and normal. Each branch sets both the flag and the typeface so a
            // recycled row never keeps the styling of its previous item.
            if (item.getProperty("status").equals("unanswered")) {
                holder.flag.setBackgroundResource(R.color.indicator_red);
                holder.message.setTypeface(null, Typeface.BOLD);
            } else {
                holder.flag.setBackgroundResource(R.color.indicator_green);
                holder.message.setTypeface(null, Typeface.NORMAL);
            }
            // Set again on every bind so a recycled row opens the item it now shows, not the one
            // it was created for.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    populateDetailMessageFragment(item);
                }
            });

            return v;
        }
    }

    /**
     * Static, so a holder keeps no reference to the fragment.
     */
    private static class ViewHolder {
        TextView message;
        ImageView flag;

    }




}
