/*
 * Shows the comment wall of the item passed in the launching intent under the "Item" extra, pages
 * in more comments on demand, and posts new ones. FetchCommentData loads a page off the main
 * thread and hands it to initPagingList or populatePagingList, which rebuild or extend the
 * adapter's backing list. The page, isLastPage and isLoading fields are shared by these steps and
 * by the header tap. PostComment sends the text field's content and, on success, resets paging and
 * runs a fresh initial fetch. CommentAdapter shows each comment as its own one-row section.
 */
package com.renrezo.qeepo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ActionBarUtils;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.headerview.SectionAdapter;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class CommentActivity extends ActionBarActivity {
    private EditText etComment;
    private ListView listView;
    private CommentAdapter adapter;
    private TextView btnSend;
    private ArtistService service;
    private CommonModel item;
    private View headerView;
    /**
     * Last page number the server reported; each fetch asks for page+1, so 0 means the next
     * request is for page 1.
     */
    private int page = 0;
    /**
     * Set from the server's last_page flag; once it is true, the header that loads further pages
     * is removed from the list.
     */
    private boolean isLastPage = false;
    /**
     * True while a FetchCommentData runs; the header tap will not start another fetch while it is
     * set.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_wall);
        Bundle extras = getIntent().getExtras();
        ActionBarUtils.setCustomActionBar(this, "Comments", ActionBarUtils.TypeActionBar.ACTIVITYBACK);
        // Every fetch and post is keyed on the wall_id of this item.
        item = (CommonModel) extras.getSerializable("Item");
        listView = (ListView) findViewById(R.id.listview);
        etComment = (EditText) findViewById(R.id.et_comment);
        btnSend = (TextView) findViewById(R.id.btn_send);
        adapter = new CommentAdapter(new ArrayList<CommonModel>());
        listView.setAdapter(adapter);
        // Loads the first page; each later header tap asks for the page after the one last
        // reported.
        new FetchCommentData(FetchCommentData.INIT_REQUEST).execute();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever text is in the field; the field is cleared only after the post
                // succeeds.
                new PostComment().execute(etComment.getText().toString());
            }
        });
        // Inflated with no parent and added above the comments; tapping it loads the next page.
        headerView = View.inflate(this, R.layout.header_comment_view, null);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags must be false: no fetch is in flight, and the server has not reported
                // the last page.
                if(!isLoading & !isLastPage){
                    new FetchCommentData(FetchCommentData.PAGING_REQUEST).execute();
                }
            }
        });
        listView.addHeaderView(headerView);
    }

    /**
     * Loads one page of the wall for the item's wall_id; typeReq decides whether the result
     * replaces the list or is added on top of it.
     */
    private class FetchCommentData extends AsyncTask<String, String, String> {
        public static final int PAGING_REQUEST = 0;
        public static final int INIT_REQUEST = 1;
        private final int typeReq;
        private CommonModel resultModel;
        private boolean isError = false;


        private FetchCommentData(int typeRequest) {
            typeReq = typeRequest;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the fetch starts, so a header tap meanwhile starts no second one.
            isLoading = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A new service is created for each task and stored in the shared field.
            service = new ArtistService(CommentActivity.this);
            try {
                // Requests the page after the last one received, e.g. page 2 when page is 1.
                resultModel = service.getCommentWall(String.valueOf(item.getObject("wall_id")),page+1);
                // A status_code of 0 from the server counts as failure; any other value counts as
                // success.
                isError = (Integer) resultModel.getObject("status_code")==0;
                return null;
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception e) {
                isError = true;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!isError) {
                // The server's current_page becomes the base for the next request, so paging
                // follows what the server reports rather than a local counter.
                page = resultModel.getPropertyInt("current_page");
                isLastPage= (Boolean) resultModel.getObject("last_page");
                List<CommonModel> commentList = (List<CommonModel>)resultModel.getObject("result");
                switch (typeReq){
                    case PAGING_REQUEST:
                        populatePagingList(commentList);
                        break;
                    case INIT_REQUEST:
                        initPagingList(commentList);
                        break;
                }
            }else{
                // On failure isLoading is cleared here; on success the populate methods clear it
                // after the list is updated.
                isLoading = false;
                // Prefers the server's errors text; resultModel is null when the call threw, so
                // the exception message is shown instead.
                Toast.makeText(CommentActivity.this, resultModel != null ? resultModel.getProperty("errors") : s, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds a further page on top of the shown comments. Each comment is inserted at index 0, so a
     * page received as [a, b, c] ahead of [x] ends up as [c, b, a, x].
     */
    private void populatePagingList(List<CommonModel> list) {
        for (CommonModel comment: list) {
            adapter.addItem(comment,0);
        }
        if(isLastPage){
            listView.removeHeaderView(headerView);
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the position numbered by the count just added, rather than to the end of the
        // list.
        listView.smoothScrollToPosition(list.size());
        isLoading = false;
    }

    /**
     * Replaces the list with the first page. pos is read once after clear, and every comment is
     * inserted at that same index, so each lands before the one added just before it and the page
     * ends up in reverse order.
     */
    private void initPagingList(List<CommonModel> list) {
        // clear also notifies the adapter, so the list shows empty until notifyDataSetChanged runs
        // further down.
        adapter.clear();
        int pos= adapter.getCount();
        for (CommonModel comment: list) {
            adapter.addItem(comment,pos);
        }
        if(isLastPage){
            listView.removeHeaderView(headerView);
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the last row, so the view opens at the bottom of the list.
        listView.smoothScrollToPosition(adapter.getCount()-1);
        isLoading = false;
    }


    /**
     * Posts the text passed to execute as a comment on the item's wall.
     */
    private class PostComment extends AsyncTask<String, String, String> {
        private boolean isError = false;
        CommonModel returnModel;

        @Override
        protected String doInBackground(String... strings) {
            service = new ArtistService(CommentActivity.this);
            CommonModel commentData = new CommonModel();
            commentData.setProperty("content", strings[0]);
            try {
                returnModel = service.postCommentWall(commentData, String.valueOf(item.getObject("wall_id")));
                // Same rule as the fetch: a status_code of 0 means the server rejected the post.
                isError = (Integer) returnModel.getObject("status_code")==0;
                return null;
            } catch (UnknownHostException e) {
                isError = true;
                return "No internet connection.";
            } catch (HttpHostConnectException e) {
                isError = true;
                return "No internet connection.";
            } catch (Exception e) {
                isError = true;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(isError){
                AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this);
                // returnModel is null only when the call threw; in that case the exception text
                // returned by doInBackground is shown.
                builder.setMessage(returnModel != null ? returnModel.getProperty("errors") : s)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }else{
                // Resetting page makes the init fetch that follows ask for page 1 again, so the
                // list is rebuilt from the first page.
                page=0;
                new FetchCommentData(FetchCommentData.INIT_REQUEST).execute();
                etComment.setText("");
            }
        }
    }

    /**
     * Adapter over commentList in which each comment is its own section with exactly one row;
     * getRowItem returns null, so rows are built only from commentList in getRowView.
     */
    private class CommentAdapter extends SectionAdapter {
        private List<CommonModel> commentList;

        public CommentAdapter(List<CommonModel> comments) {
            commentList = comments;
        }

        @Override
        public int numberOfSections() {
            return commentList.size();
        }

        @Override
        public int numberOfRows(int section) {
            return 1;
        }

        @Override
        public Object getRowItem(int section, int row) {
            return null;
        }

        @Override
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {
            // The section index is the index into commentList, because every section has one row.
            CommonModel item = commentList.get(section);
            ViewHolder holder = null;
            // The first time a row view is used, its child views are looked up once and cached in
            // a ViewHolder; recycled views reuse the holder from their tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(getResources().getLayout(R.layout.comment_item_list), null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_comment_name);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_comment_ava);
                convertView.setTag(holder);
                convertView.setVerticalScrollbarPosition(convertView.getVerticalScrollbarPosition()+50);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(item.getProperty("name"));
            holder.tvContent.setText(item.getProperty("content"));
            holder.tvTime.setText(item.getProperty("created_at"));
            // The avatar URL is the HOME_URL string resource followed by the comment's
            // avatar_thumb value, shown with the rounded-square option of 5.
            ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + item.getProperty("avatar_thumb"), holder.ivAvatar, ImageLoaderUtil.getSquareRoundOption(5));
            return convertView;
        }


        /**
         * Inserts at index i of the backing list without notifying; callers call
         * notifyDataSetChanged after their batch.
         */
        public void addItem(CommonModel commonModel, int i) {
            commentList.add(i, commonModel);
        }

        public void clear() {
            commentList.clear();
            notifyDataSetChanged();
        }

        private class ViewHolder {
            private TextView tvName;
            private TextView tvContent;
            private TextView tvTime;
            private ImageView ivAvatar;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The home case still reaches the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The slide transition is applied after super has finished the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.animation_slide_in_top, R.anim.animation_slide_out_top);
    }
}
