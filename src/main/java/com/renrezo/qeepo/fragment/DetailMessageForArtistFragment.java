/*
 * Shows one message from the artist's side: its question and, once answered, its answer. Each part
 * is text plus an audio, photo or video block chosen by the fetched type. onCreateView reads the
 * CommonModel from the arguments and starts FetchDetail on its id, and renderView then shows the
 * matching layouts and wires the play buttons on the UI thread. Question audio and all video open
 * other activities, while answer audio plays in place through the shared mPlayer with a bar-graph
 * visualizer, which cleanUp tears down on stop, completion, error or view destruction. The options
 * menu opens a summary screen or, for unanswered messages, a screen to post media, and a confirmed
 * flag button sends the message id to SetOffensive.
 */
package com.renrezo.qeepo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renrezo.qeepo.AudioPlayerActivity;
import com.renrezo.qeepo.ExoPlayerActivityTest;
import com.renrezo.qeepo.PostMediaInMessageArtistActivity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.SummaryArtistActivity;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.visualizer.VisualizerView;
import com.renrezo.qeepo.utils.visualizer.renderer.BarGraphRenderer;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class DetailMessageForArtistFragment extends Fragment
{


    /**
     * Player for the answer audio, shared by the play button, startPlayingAudio and cleanUp; null
     * whenever no playback is set up, and created again on the next tap.
     */
    private MediaPlayer mPlayer = null;
    private ImageView btnPlayAAudio, btnPlayAVideo;
    private ImageView btnPlayQAudio, btnPlayQVideo;
    private TextView tvTimerAnswer;
    private TextView tvTimerQuestion;
    private TextView tvAnswer;
    private TextView tvQuestion;
    private ImageView ivAnswer;
    private ImageView ivQuestion;
    private LinearLayout layoutTextQuestion, layoutTextAnswer;
    private FrameLayout layoutAudioQuestion, layoutAudioAnswer;
    private RelativeLayout layoutMediaQuestion, layoutMediaAnswer;
    private VisualizerView visualizerAnswer, visualizerQuestion;

    /**
     * Static images shown in place of the live visualizers; startPlayingAudio hides the answer one
     * while audio runs and completion or an error shows it again.
     */
    private ImageView visualizerAnswerNormal, visualizerQuestionNormal;


    private MediaPlayer mSilentPlayer;
    /**
     * Set as soon as the answer play button is tapped, before preparation finishes, so a second
     * tap during prepareAsync already takes the stop branch.
     */
    private boolean isPlaying = false;

    /**
     * Read from the arguments in onCreateView; its "id" is the key for FetchDetail, SetOffensive
     * and the post-media screen, so none of them may run before onCreateView.
     */
    private CommonModel commonModel;

    /**
     * Filled in onCreateOptionsMenu from the arguments, and decides whether the message menu item
     * is added.
     */
    private boolean isAnswered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the host never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Packs the message and its answered flag under the keys "Item" and "isAnswered", which
     * onCreateView and onCreateOptionsMenu read back; item must be Serializable for
     * putSerializable.
     */
    public static DetailMessageForArtistFragment newInstance(CommonModel item,boolean isAnswered) {

        DetailMessageForArtistFragment fragment = new DetailMessageForArtistFragment();
        Bundle args = new Bundle();
        args.putBoolean("isAnswered", isAnswered);
        args.putSerializable("Item", item);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if(item.getItemId() == 2){
            Intent i = new Intent(getActivity(), SummaryArtistActivity.class);
            i.putExtra("item",commonModel);
            // The summary screen receives the whole model plus a type_info of 0.
            i.putExtra("type_info",0);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.animation_slide_in_bottom, R.anim.animation_slide_out_bottom);


        }else if(item.getItemId() == 3){
            Intent i = new Intent(getActivity(), PostMediaInMessageArtistActivity.class);
            i.putExtra("idMessage",String.valueOf(commonModel.getObject("id")));
            // Request code 1 is the one onActivityResult checks before fetching the detail again.
            startActivityForResult(i,1);

        }else{
            getFragmentManager().popBackStack();
        }



        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come before the fetch below, which reads the id from this model.
        commonModel = (CommonModel)getArguments().getSerializable("Item");

        View v = inflater.inflate(R.layout.fragment_detail_message_for_artist, container, false);

        visualizerAnswerNormal = (ImageView)v.findViewById(R.id.audio_answer_visualizer_normal);
        visualizerQuestionNormal = (ImageView)v.findViewById(R.id.audio_question_visualizer_normal);

        layoutTextQuestion = (LinearLayout)v.findViewById(R.id.layout_question_text);
        layoutTextAnswer = (LinearLayout)v.findViewById(R.id.layout_answer_text);
        layoutMediaQuestion = (RelativeLayout)v.findViewById(R.id.layout_question_media);
        layoutMediaAnswer = (RelativeLayout)v.findViewById(R.id.layout_answer_media);
        layoutAudioQuestion = (FrameLayout)v.findViewById(R.id.layout_question_audio);
        layoutAudioAnswer = (FrameLayout)v.findViewById(R.id.layout_answer_audio);


        ivAnswer = (ImageView)v.findViewById(R.id.iv_answer_photo);
        ivQuestion = (ImageView)v.findViewById(R.id.iv_question_photo);

        btnPlayAVideo = (ImageView)v.findViewById(R.id.btn_answer_play_video);
        btnPlayQVideo = (ImageView)v.findViewById(R.id.btn_question_play_video);

        btnPlayAAudio = (ImageView)v.findViewById(R.id.btn_answer_play_audio);
        btnPlayQAudio = (ImageView)v.findViewById(R.id.btn_question_play_audio);

        visualizerAnswer = (VisualizerView)v.findViewById(R.id.audio_answer_visualizer);
        visualizerQuestion = (VisualizerView)v.findViewById(R.id.audio_question_visualizer);


        tvAnswer = (TextView)v.findViewById(R.id.tv_answer_text);
        tvQuestion = (TextView)v.findViewById(R.id.tv_question_text);


        tvTimerAnswer = (TextView)v.findViewById(R.id.tv_answer_audio_timer);
        tvTimerQuestion = (TextView)v.findViewById(R.id.tv_question_audio_timer);


        // Every view field is bound above before the fetch starts, because renderView uses them
        // when the result arrives.
        new FetchDetail().execute(String.valueOf(commonModel.getObject("id")));


        v.findViewById(R.id.detailMsgArtis_btnOffensive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog cannot be dismissed by back or an outside tap; Cancel does nothing
                // and only OK starts the request.
                builder.setMessage("Set Offensive?")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new SetOffensive().execute();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


            }
        });
        return v;
    }

    /**
     * Leaving the screen stops the answer audio and releases the player and its visualizer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so the answer button's toggle state matches a released player if the view
        // is built again.
        isPlaying = false;
        cleanUp(visualizerAnswer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        // The flag was stored with putBoolean, so the value read back is a Boolean and is unboxed
        // here.
        isAnswered = (Boolean) getArguments().getSerializable("isAnswered");

        MenuItem info = menu.add(Menu.NONE, 2, 2, "info");
        info.setIcon(R.drawable.ic_action_info);
        info.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // An answered message gets only the info item; an unanswered one also gets item 3, which
        // opens the post-media screen.
        if(!isAnswered){
            MenuItem message = menu.add(Menu.NONE, 3, 3, "message");
            message.setIcon(R.drawable.ic_add_message);
            message.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }



    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Only a successful return from the post-media screen (request 1) triggers a new
            // fetch, so the newly posted content is shown.
            if (requestCode == 1) {
                new FetchDetail().execute(String.valueOf(commonModel.getObject("id")));
            }

        }
    }

    /**
     * Both question blocks are hidden first so that at most the one matching question_type is
     * shown again; an unknown type leaves only the text. The answer part is built only when
     * is_answered is the string "1".
     */
    private void renderView(final CommonModel returnModel){

        layoutAudioQuestion.setVisibility(View.GONE);
        layoutMediaQuestion.setVisibility(View.GONE);

        tvQuestion.setText(returnModel.getProperty("question_text"));

        switch(returnModel.getProperty("question_type")){
            case "QuestionAudio":

                layoutAudioQuestion.setVisibility(View.VISIBLE);
                btnPlayQAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
                        // Server paths are relative, so every media URL is HOME_URL plus the
                        // stored path, and the full link is handed to the player activity.
                        i.putExtra("link", getString(R.string.HOME_URL)+returnModel.getProperty("question_audio"));
                        startActivity(i);
                    }
                });

                break;

            case "QuestionPhoto":

                layoutMediaQuestion.setVisibility(View.VISIBLE);
                btnPlayQVideo.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(
                        getString(R.string.HOME_URL)+returnModel.getProperty("question_photo"), ivQuestion,
                        ImageLoaderUtil.getGlobalOption());

                break;

            case "QuestionVideo":

                layoutMediaQuestion.setVisibility(View.VISIBLE);
                btnPlayQVideo.setVisibility(View.VISIBLE);
                btnPlayQVideo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        Intent i = new Intent(getActivity(),ExoPlayerActivityTest.class);
                        i.putExtra("link", getString(R.string.HOME_URL)+returnModel.getProperty("question_video"));
                        startActivity(i);

                    }
                });

                // A video question still shows question_photo in the image view, with the play
                // button overlaid on it.
                ImageLoader.getInstance().displayImage(
                        getString(R.string.HOME_URL)+returnModel.getProperty("question_photo"), ivQuestion,
                        ImageLoaderUtil.getGlobalOption());
                break;

            default:
                break;

        }


        // The answer layouts are reset only inside this branch, so for an unanswered message they
        // keep whatever state the layout file gives them.
        if(returnModel.getProperty("is_answered").equals("1")){

            layoutAudioAnswer.setVisibility(View.GONE);
            layoutMediaAnswer.setVisibility(View.GONE);
            tvAnswer.setText(returnModel.getProperty("answer_text"));

            switch(returnModel.getProperty("answer_type")){

                case "AnswerAudio":

                    layoutAudioAnswer.setVisibility(View.VISIBLE);

                    btnPlayAAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The player may be null after a previous stop, completion or error,
                            // since cleanUp sets it to null each time.
                            if(mPlayer == null){
                                mPlayer = new MediaPlayer();
                            }
                            // Play when neither the player nor the flag says audio is running;
                            // otherwise the tap stops playback, resets the player and releases it
                            // with the visualizer.
                            if(!mPlayer.isPlaying() && !isPlaying){

                                isPlaying = true;

                                // The visualizer is linked and given a renderer before playback
                                // starts, so bars follow the audio from its first frames.
                                visualizerAnswer.link(mPlayer);
                                addBarGraphRenderers(visualizerAnswer);
                                btnPlayAAudio.setImageResource(R.drawable.ic_timeline_audio_stop);
                                startPlayingAudio(getActivity().getString(R.string.HOME_URL) + returnModel.getProperty("answer_audio"), btnPlayAAudio, visualizerAnswerNormal);

                            }else{
                                mPlayer.reset();
                                isPlaying = false;
                                btnPlayAAudio.setImageResource(R.drawable.ic_timeline_audio);
                                cleanUp(visualizerAnswer);
                            }


                        }
                    });

                    break;

                case "AnswerPhoto":

                    layoutMediaAnswer.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setVisibility(View.GONE);

                    ImageLoader.getInstance().displayImage(
                            getString(R.string.HOME_URL)+returnModel.getProperty("answer_photo"), ivAnswer,
                            ImageLoaderUtil.getGlobalOption());
                    break;

                case "AnswerVideo":
                    layoutMediaAnswer.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {

                            Intent i = new Intent(getActivity(),ExoPlayerActivityTest.class);
                            i.putExtra("link", getString(R.string.HOME_URL)+returnModel.getProperty("answer_video"));
                            startActivity(i);

                        }
                    });

                    ImageLoader.getInstance().displayImage(
                            getString(R.string.HOME_URL)+returnModel.getProperty("answer_photo"), ivAnswer,
                            ImageLoaderUtil.getGlobalOption());
                    break;

                default:
                    break;

            }

        }

    }

    /**
     * Whichever visualizer is passed in gets
     * released. The visualizer is only released when a player exists.
     */
    private void cleanUp(VisualizerView visualizer) {
        // Without a player the visualizer is left untouched.
        if (mPlayer != null) {
            visualizer.release();
            // reset stops the player in any state, idle and preparing included, where stop throws.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mSilentPlayer != null) {
            mSilentPlayer.release();
            mSilentPlayer = null;
        }
    }

    /**
     * Adds one bar-graph renderer with a wide stroke and a pale green-grey colour; each call adds
     * a further renderer to the view given.
     */
    private void addBarGraphRenderers(VisualizerView mVisualizerView) {

        Paint paint = new Paint();

        // BAR
        paint.setStrokeWidth(110f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(199, 217, 211));
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(30, paint, false);
        mVisualizerView.addRenderer(barGraphRendererBottom);

    }

    private void startPlayingAudio(String url, final ImageView buttonPlay, final ImageView visualizerNormal) {

        // Guards callers that reach here without a player, since cleanUp may have set it to null.
        if(mPlayer == null){
            mPlayer = new MediaPlayer();
        }
        visualizerNormal.setVisibility(View.GONE);


        // On completion the icons are restored, isPlaying is cleared and the player is released,
        // so the next tap starts playback again with a fresh player.
        mPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                buttonPlay.setImageResource(R.drawable.ic_timeline_audio);
                visualizerNormal.setVisibility(View.VISIBLE);
                isPlaying = false;
                cleanUp(visualizerAnswer);
            }
        });

        if(!mPlayer.isPlaying()){

            try {
                // setDataSource needs an idle player, which holds here because the player is
                // either new or was reset and released in cleanUp before the field was nulled.
                mPlayer.setDataSource(url);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPlayer.start();

                    }
                });


                // Preparation runs off the UI thread and start waits for onPrepared, so a slow
                // stream does not block the screen.
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                buttonPlay.setImageResource(R.drawable.ic_timeline_audio);
                visualizerNormal.setVisibility(View.VISIBLE);
                isPlaying = false;
                cleanUp(visualizerAnswer);
            }

        }else{
            mPlayer.release();
        }
    }


    /**
     * Loads the full message by id; params[0] is the id string. The result model is kept in a
     * field because doInBackground returns only an error message, which is null on success.
     */
    private class FetchDetail extends AsyncTask<String, String, String>
    {
        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(String... params)
        {
            // Each host lookup or connection failure gives the same short message; any other
            // exception passes its own message to the toast.
            ArtistService service = new ArtistService(getActivity());
            String msg = null;
            try
            {
                returnModel = service.getDetailMessage(params[0]);

            }catch (UnknownHostException e) {
                isError = true;
                msg = "No internet connection.";
            }catch(HttpHostConnectException e){
                isError = true;
                msg = "No internet connection.";
            } catch (Exception e) {
                isError = true;
                msg = e.getMessage();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Any exception while showing the result is printed rather than thrown, so a failing
            // render does not end the activity.
            try{

                if(isError){
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }else{

                    // equals is called with an autoboxed Integer 1, so the status value must
                    // itself be an Integer 1 to match; any other status shows nothing.
                    if(returnModel.getObject("status_code").equals(1)){

                        renderView(returnModel);



                    }


                }
            }catch(Exception x){
                x.printStackTrace();
            }
        }
    }

    /**
     * Flags the current message, read from commonModel rather than from params, and reports the
     * outcome as a toast.
     */
    private class SetOffensive extends AsyncTask<String, String, String>
    {
        CommonModel returnModel;
        private boolean isError = false;

        @Override
        protected String doInBackground(String... params)
        {
            ArtistService service = new ArtistService(getActivity());
            String msg = null;
            try
            {
                returnModel = service.setOffensive(String.valueOf(commonModel.getObject("id")));

            }catch (UnknownHostException e) {
                isError = true;
                msg = "No internet connection.";
            }catch(HttpHostConnectException e){
                isError = true;
                msg = "No internet connection.";
            } catch (Exception e) {
                isError = true;
                msg = e.getMessage();
            }

            return msg;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Unlike FetchDetail, this callback has no catch, so an exception thrown here is not
            // caught. A screen left before the answer came has no activity to show it on.
            if(getActivity() == null){
                return;
            }
            if(isError){
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
            }else{

                // As with FetchDetail, only an Integer status of 1 counts as success; other
                // statuses stay silent.
                if(returnModel.getObject("status_code").equals(1)){

                    Toast.makeText(getActivity(), "Success!", Toast.LENGTH_SHORT).show();

                }


            }
        }
    }
}
