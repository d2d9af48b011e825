/*
 * Shows one artist's photo albums as a list and opens a chosen album's contents in a detail
 * screen. newInstance stores the artist model in the arguments, and onCreateView reads it back,
 * sets the action bar and starts a FetchList task with the model's "id". The task shows the
 * progress bar and loads the album list on a background thread. Back on the UI thread it either
 * fills the ListView through AlbumAdapter or shows a toast, then hides the bar. Tapping a row adds
 * DetailAlbumPhotoFragment over this one in the same container, with a back-stack entry so Back
 * returns here.
 */
package com.renrezo.qeepo.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.StackView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.AuthorizedUtil;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.view.TextViewCustom;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class AlbumPhotoFragment extends Fragment {

    private ListView mListView;
    private CommonModel item;
    private ProgressBar pBar;

    /**
     * The model travels in the arguments Bundle under the "Item" key, so it must be Serializable;
     * onCreateView reads it back with the same key.
     */
    public static AlbumPhotoFragment newInstance(CommonModel item){
        AlbumPhotoFragment fragment = new AlbumPhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment does not take part in options-menu callbacks, so
        // onOptionsItemSelected below would never run.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, pops the top back-stack entry; the return
        // value is whatever the base class gives.
        getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        item = (CommonModel) getArguments().getSerializable("Item");
        View v = inflater.inflate(R.layout.fragment_albumphoto_profile_artist, container, false);

        ActionBarUtils.setCustomActionBar((ActionBarActivity) getActivity(), "My Photos", ActionBarUtils.TypeActionBar.FRAGMENTBACK);

        mListView = (ListView) v.findViewById(R.id.albumProtoArtist_list);
        pBar = (ProgressBar) v.findViewById(R.id.albumProtoArtist_pBar);

        // Each onCreateView starts a new FetchList; AsyncTask runs onPreExecute first, so the
        // progress bar is visible before loading begins. The id is sent as its toString() text.
        new FetchList().execute(item.getObject("id").toString());
        return v;
    }

    private void populateDetailAlbumPictureProfileArtistFragment(ArrayList<CommonModel> listItem) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first two animations play as the detail screen enters and this one leaves; the last
        // two play when the back-stack entry is popped.
        fragmentTransaction.setCustomAnimations(R.anim.animation_pull_in_right, R.anim.animation_push_out_left, R.anim.animation_pull_in_left, R.anim.animation_push_out_right);
        // The true flag is what marks the photo variant; AlbumVideoFragment passes false to the
        // same factory.
        DetailAlbumPhotoFragment detailAlbumPhotoFragment = DetailAlbumPhotoFragment.newInstance(listItem, true);
        // add rather than replace keeps this fragment and its list in the container beneath the
        // detail fragment, so popping the entry uncovers the same list.
        fragmentTransaction.add(R.id.main_tabcontent, detailAlbumPhotoFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * One instance runs once; its fields carry the outcome from doInBackground to onPostExecute,
     * and the returned String is error text or null on success.
     */
    private class FetchList extends AsyncTask<String, String, String> {
        List<CommonModel> list;
        CommonModel returnModel;
        private boolean isError = false;
        @Override
        protected String doInBackground(String... params) {
            ArtistService service = new ArtistService(getActivity());
            String returnResult = null;
            try {
                // On any exception returnModel stays null, but onPostExecute checks isError first,
                // so returnModel is read only after a successful call.
                returnModel = service.getAlbumPhotoArtistList(params[0]);
            } catch (UnknownHostException ex) {
                // UnknownHostException and HttpHostConnectException both become the same offline
                // message; any other exception passes its own message through.
                returnResult = "No internet connection.";
                isError = true;
            } catch (HttpHostConnectException ex) {
                returnResult = "No internet connection.";
                isError = true;
            } catch (Exception ex) {
                returnResult = ex.getMessage();
                isError = true;
            }
            return returnResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The catch swallows every exception from the branches below, so the progress bar is
            // hidden on every path.
            try {
                if (isError) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                } else {
                    // equals(1) compares against a boxed Integer, so only an Integer status of 1
                    // or 0 matches; any other value or type falls through both branches and the
                    // user sees only the progress bar disappear.
                    if (returnModel.getObject("status_code").equals(1)) {
                        // The "result" object is cast unchecked to a list of CommonModel; each
                        // element is one album that AlbumAdapter.getView reads.
                        list = (List<CommonModel>) returnModel.getObject("result");
                        AlbumAdapter adapter = new AlbumAdapter(list);
                        mListView.setAdapter(adapter);
                    } else if (returnModel.getObject("status_code").equals(0)) {
                        // An "errors" text of "unauthorized", in any letter case, goes to
                        // AuthorizedUtil.unAuthorized instead of a toast.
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One row per album; the list is kept by reference as passed in.
     */
    private class AlbumAdapter extends BaseAdapter {
        private List<CommonModel> albumList ;

        public AlbumAdapter(List<CommonModel> albumList) {
            this.albumList = albumList;
        }

        @Override
        public int getCount() {
            return albumList.size();
        }

        @Override
        public Object getItem(int position) {
            return albumList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CommonModel item = (CommonModel) getItem(position);
            View view = convertView;
            // The album's "content" list drives the row: its size gives the count text, so three
            // photos show "(3)", and its first element gives the cover.
            final List<CommonModel> listContent = (List<CommonModel>) item.getObject("content");
            final ViewHolder holder;
            // A null convertView means a new row: inflate it and cache its child views in a
            // ViewHolder tag; a recycled row reuses that tag.
            if(convertView==null){
                view = getActivity().getLayoutInflater().inflate(R.layout.layout_albumphoto_artist_list, parent, false);
                holder = new ViewHolder();
                holder.caption = (TextViewCustom) view.findViewById(R.id.layoutAlbumPhotoArtist_caption);
                // Marking the caption selected is what lets a TextView with marquee ellipsizing
                // scroll.
                holder.caption.setSelected(true);
                holder.image = (ImageView) view.findViewById(R.id.layoutAlbumPhotoArtist_image);
                holder.stack = (StackView) view.findViewById(R.id.layoutAlbumPhotoArtist_stack);
                holder.totalData = (TextViewCustom) view.findViewById(R.id.layoutAlbumPhotoArtist_totalData);
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }
            holder.caption.setText(item.getProperty("caption"));
            holder.totalData.setText("("+listContent.size()+")");
            // The cover is the first content item; an empty album gets the empty-URI image.
            // content_url is appended to the HOME_URL string as is, with no separator added.
            ImageLoader.getInstance().displayImage(listContent.isEmpty() ? null : getString(R.string.HOME_URL) + listContent.get(0).getObject("content_url").toString()
                ,holder.image,ImageLoaderUtil.getGlobalOption());

            // A new listener is set on every bind so a recycled row opens the album it now shows,
            // not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The content is copied into a new ArrayList because newInstance takes an
                    // ArrayList while "content" is only typed as List.
                    populateDetailAlbumPictureProfileArtistFragment(new ArrayList<CommonModel>(listContent));
                }
            });

            return view;
        }
    }
    /**
     * Static so it holds no reference to the fragment; it carries the child views found once per
     * inflated row.
     */
    private static class ViewHolder {
        StackView stack;
        ImageView image;
        TextViewCustom caption;
        TextViewCustom totalData;
        ProgressBar pBar;
    }

    /**
     * Binds a list of image models for a StackView and writes their total into holderImage.
     */
    private class StackAdapter extends BaseAdapter{

        private List<CommonModel> imageList;
        private TextView holderImage;
        public StackAdapter(List<CommonModel> imageList,TextView holderImage) {
            this.imageList = imageList;
            this.holderImage = holderImage;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonModel item = (CommonModel) getItem(position);
            View view = convertView;
            ChildHolder holder;
            // Only positions 0, 1 and 2 are inflated and bound; for position 3 and above
            // convertView is returned as given.
            if(position<3){
                if(convertView==null){
                    view = getActivity().getLayoutInflater().inflate(R.layout.layout_stackitem_image,parent,false);
                    holder = new ChildHolder();
                    holder.image = (ImageView) view.findViewById(R.id.layoutStackItemImage_image);
                    // The count is written only when a new item view is inflated; with five images
                    // it shows "5".
                    holderImage.setText(String.valueOf(getCount()));
                    view.setTag(holder);
                }else{
                    holder = (ChildHolder) view.getTag();
                }
                // The image URL is the HOME_URL string with content_url appended directly.
                ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL)
                        +item.getObject("content_url").toString(), holder.image, ImageLoaderUtil.getGlobalOption());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

            return view;
        }
    }

    /**
     * Caches the one image view of a stack item so recycled items skip findViewById.
     */
    private static class ChildHolder{
        ImageView image;
    }
}
