/*
 * Shows one message's question and, when the message is answered, its answer, after loading the
 * message detail in the background by the id of the model passed in the arguments. onCreateView
 * binds the views and starts FetchDetail. FetchDetail's onPostExecute calls renderView only when
 * the response status code is 1. renderView shows the text plus at most one audio, photo or video
 * block per side, chosen by a type property. Question audio and both videos open separate player
 * activities by url, while answer audio plays in place. The click handler, startPlayingAudio and
 * cleanUp share mPlayer, isPlaying and the answer visualizer, and cleanUp nulls the player so the
 * next tap builds a fresh one.
 */
package com.renrezo.qeepo.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.service.ArtistService;
import com.renrezo.qeepo.utils.ImageLoaderUtil;
import com.renrezo.qeepo.utils.visualizer.VisualizerView;
import com.renrezo.qeepo.utils.visualizer.renderer.BarGraphRenderer;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class DetailMessageFragment extends Fragment {

    /**
     * Created lazily by the answer audio tap and by startPlayingAudio. cleanUp resets, releases
     * and nulls it, so a non-null value is a player this fragment has not yet released.
     */
    private MediaPlayer mPlayer = null;
    private MediaPlayer mSilentPlayer;
    /**
     * Set by the answer play button; cleared when playback stops, ends or fails to start, and when
     * the view goes. Together with mPlayer.isPlaying() it decides whether a tap starts or stops
     * playback.
     */
    private boolean isPlaying = false;

    private VisualizerView visualizerQuestion;
    private VisualizerView visualizerAnswer;
    private ImageView visualizerAnswerNormal;
    private ImageView visualizerQuestionNormal;

    private TextView tvQuestion;
    private TextView tvAnswer;
    private TextView tvTimerQuestion;
    private TextView tvTimerAnswer;

    private FrameLayout layoutAudioQuestion;
    private FrameLayout layoutAudioAnswer;
    private LinearLayout layoutTextQuestion;
    private LinearLayout layoutTextAnswer;
    private RelativeLayout layoutMediaQuestion;
    private RelativeLayout layoutMediaAnswer;

    private ImageView btnPlayQAudio;
    private ImageView btnPlayAAudio;
    private ImageView btnPlayQVideo;
    private ImageView btnPlayAVideo;
    private ImageView ivAnswer;
    private ImageView ivQuestion;

    private CommonModel item;

    /**
     * Every menu item, the up action included, pops the back stack before the item is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        getFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onOptionsItemSelected would not receive action bar
        // taps.
        setHasOptionsMenu(true);
    }

    public DetailMessageFragment() {
        // Required empty public constructor
    }

    /**
     * The model travels in the arguments under "Item" so the system can rebuild the fragment
     * through the empty constructor. onCreateView reads it back under the same key.
     */
    public static DetailMessageFragment newInstance(CommonModel item) {
        DetailMessageFragment fragment = new DetailMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("Item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        item = (CommonModel) getArguments().getSerializable("Item");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_detail_message_2, container, false);

        //Audio Visualization
        visualizerAnswerNormal = (ImageView) v.findViewById(R.id.audio_answer_visualizer_normal);
        visualizerQuestionNormal = (ImageView) v.findViewById(R.id.audio_question_visualizer_normal);

        //Layout
        layoutTextQuestion = (LinearLayout) v.findViewById(R.id.layout_question_text);
        layoutTextAnswer = (LinearLayout) v.findViewById(R.id.layout_answer_text);
        layoutMediaQuestion = (RelativeLayout) v.findViewById(R.id.layout_question_media);
        layoutMediaAnswer = (RelativeLayout) v.findViewById(R.id.layout_answer_media);
        layoutAudioQuestion = (FrameLayout) v.findViewById(R.id.layout_question_audio);
        layoutAudioAnswer = (FrameLayout) v.findViewById(R.id.layout_answer_audio);

        //ImageView
        ivAnswer = (ImageView) v.findViewById(R.id.iv_answer_photo);
        ivQuestion = (ImageView) v.findViewById(R.id.iv_question_photo);

        //Play Buttons & Visualizers
        btnPlayAVideo = (ImageView) v.findViewById(R.id.btn_answer_play_video);
        btnPlayQVideo = (ImageView) v.findViewById(R.id.btn_question_play_video);
        btnPlayAAudio = (ImageView) v.findViewById(R.id.btn_answer_play_audio);
        btnPlayQAudio = (ImageView) v.findViewById(R.id.btn_question_play_audio);
        visualizerAnswer = (VisualizerView) v.findViewById(R.id.audio_answer_visualizer);
        visualizerQuestion = (VisualizerView) v.findViewById(R.id.audio_question_visualizer);

        //TextView
        tvAnswer = (TextView) v.findViewById(R.id.tv_answer_text);
        tvQuestion = (TextView) v.findViewById(R.id.tv_question_text);

        //Timer Audio
        tvTimerAnswer = (TextView) v.findViewById(R.id.tv_answer_audio_timer);
        tvTimerQuestion = (TextView) v.findViewById(R.id.tv_question_audio_timer);

        // The id object is turned into a string for the request. Until FetchDetail returns, the
        // bound views keep the state the layout gives them.
        new FetchDetail().execute(String.valueOf(item.getObject("id")));

        return v;
    }

    /**
     * Leaving the screen stops the answer audio and releases the player and its visualizer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isPlaying = false;
        // Only the answer visualizer is ever linked to mPlayer, so it is the one passed here.
        cleanUp(visualizerAnswer);
    }

    /**
     * On each side, the audio and media blocks are hidden first and then at most one is shown. A
     * type value outside the listed cases leaves only the text. The answer side is filled only
     * when is_answered equals "1".
     */
    private void renderView(final CommonModel returnModel) {
        //Question
        layoutAudioQuestion.setVisibility(View.GONE);
        layoutMediaQuestion.setVisibility(View.GONE);

        tvQuestion.setText(returnModel.getProperty("question_text"));
        switch (returnModel.getProperty("question_type")) {
            case "QuestionAudio":
                layoutAudioQuestion.setVisibility(View.VISIBLE);

                btnPlayQAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
                        // Media properties are paths appended to the HOME_URL string resource, so
                        // the link is HOME_URL followed by question_audio.
                        i.putExtra("link", getString(R.string.HOME_URL) + returnModel.getProperty("question_audio"));
                        startActivity(i);
                    }
                });

                break;
            case "QuestionPhoto":
                layoutMediaQuestion.setVisibility(View.VISIBLE);
                // A photo question reuses the media layout with the video play button hidden.
                btnPlayQVideo.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + returnModel.getProperty("question_photo"), ivQuestion, ImageLoaderUtil.getGlobalOption());

                break;
            case "QuestionVideo":
                layoutMediaQuestion.setVisibility(View.VISIBLE);
                btnPlayQVideo.setVisibility(View.VISIBLE);
                btnPlayQVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ExoPlayerActivityTest.class);
                        i.putExtra("link", getString(R.string.HOME_URL) + returnModel.getProperty("question_video"));
                        startActivity(i);
                    }
                });
                // For a video question, question_photo fills the image view under the play button.
                ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + returnModel.getProperty("question_photo"), ivQuestion, ImageLoaderUtil.getGlobalOption());

                break;
        }

        // Answer
        if (returnModel.getProperty("is_answered").equals("1")) {
            // These blocks are hidden only inside this branch, so an unanswered message keeps the
            // answer layout as inflated.
            layoutAudioAnswer.setVisibility(View.GONE);
            layoutMediaAnswer.setVisibility(View.GONE);

            tvAnswer.setText(returnModel.getProperty("answer_text"));
            switch (returnModel.getProperty("answer_type")) {
                case "AnswerAudio":

                    layoutAudioAnswer.setVisibility(View.VISIBLE);

                    btnPlayAAudio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needed because cleanUp nulls the player after every stop, completion
                            // or failed start.
                            if (mPlayer == null) {
                                mPlayer = new MediaPlayer();
                            }
                            // Both flags are checked because isPlaying turns true at once, while
                            // mPlayer.isPlaying() stays false until start runs in onPrepared. A
                            // second tap during buffering therefore takes the stop branch instead
                            // of calling setDataSource on a player that is already preparing.
                            if (!mPlayer.isPlaying() && !isPlaying) {
                                isPlaying = true;
                                // The visualizer is linked and given a new bar renderer on every
                                // start, before the url is set.
                                visualizerAnswer.link(mPlayer);
                                addBarGraphRenderers(visualizerAnswer);
                                btnPlayAAudio.setImageResource(R.drawable.ic_timeline_audio_stop);
                                startPlayingAudio(getActivity().getString(R.string.HOME_URL) + returnModel.getProperty("answer_audio"), btnPlayAAudio, visualizerAnswerNormal);

                            } else {
                                mPlayer.reset();
                                isPlaying = false;
                                btnPlayAAudio.setImageResource(R.drawable.ic_timeline_audio);
                                // cleanUp releases and nulls the player, so the next tap goes
                                // through the creation path again.
                                cleanUp(visualizerAnswer);
                            }

                        }
                    });

                    break;
                case "AnswerPhoto":

                    layoutMediaAnswer.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + returnModel.getProperty("answer_photo"), ivAnswer, ImageLoaderUtil.getGlobalOption());


                    break;
                case "AnswerVideo":
                    layoutMediaAnswer.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setVisibility(View.VISIBLE);
                    btnPlayAVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getActivity(), ExoPlayerActivityTest.class);
                            i.putExtra("link", getString(R.string.HOME_URL) + returnModel.getProperty("answer_video"));
                            startActivity(i);
                        }
                    });
                    ImageLoader.getInstance().displayImage(getString(R.string.HOME_URL) + returnModel.getProperty("answer_photo"), ivAnswer, ImageLoaderUtil.getGlobalOption());

                    break;
            }
        }

    }

    /**
     * When mPlayer is null this leaves the visualizer alone. Calling it twice, as after completion
     * followed by onDestroyView, therefore releases the player only once.
     */
    private void cleanUp(VisualizerView visualizer) {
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
     * Builds a 110-pixel, anti-aliased stroke in a fixed light colour and adds one bar graph
     * renderer drawn with it to the given view.
     */
    private void addBarGraphRenderers(VisualizerView mVisualizerView) {
        Paint paint = new Paint();
        paint.setStrokeWidth(110f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(199, 217, 211));

        //Normal Bottom Spike
        BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(30, paint, false);

        mVisualizerView.addRenderer(barGraphRendererBottom);

    }

    //Fetch Detail Of The Message
    private class FetchDetail extends AsyncTask<String, String, String> {
        /**
         * returnModel is set only when the request succeeds. error is set on every caught
         * exception, and doInBackground's returned string becomes the toast text.
         */
        CommonModel returnModel;
        private boolean error = false;

        @Override
        protected String doInBackground(String... params) {
            ArtistService service = new ArtistService(getActivity());
            try {
                returnModel = service.getDetailMessage(params[0]);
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
                    // equals(1) compares against a boxed Integer, so a status held as a Long or as
                    // the string "1" would not match and nothing is rendered.
                    if (returnModel.getObject("status_code").equals(1)) {

                        renderView(returnModel);

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Streams the url and swaps the static placeholder for the live visualizer. On completion, or
     * when the source cannot be set, the play icon and placeholder come back and the player is
     * released. Through the click handler this is reached only with a new player, which is in the
     * idle state setDataSource requires.
     */
    private void startPlayingAudio(String url, final ImageView btnPlay, final ImageView visualizerNormal) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        // The static placeholder is hidden before preparation starts, so the live visualizer takes
        // its place while buffering.
        visualizerNormal.setVisibility(View.GONE);
        // Completion restores the play icon and placeholder, clears isPlaying and releases the
        // player through cleanUp, so the next tap starts from a new player.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                btnPlay.setImageResource(R.drawable.ic_timeline_audio);
                visualizerNormal.setVisibility(View.VISIBLE);
                isPlaying = false;
                cleanUp(visualizerAnswer);
            }
        });

        if (!mPlayer.isPlaying()) {
            try {
                mPlayer.setDataSource(url);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Playback begins only here, which is why isPlaying is set by the click
                        // handler rather than read from the player.
                        mPlayer.start();

                    }
                });
                // Preparation runs asynchronously so network buffering does not block the UI
                // thread, and playback begins in onPrepared.
                mPlayer.prepareAsync();
            } catch (IOException e) {
                // A source that cannot be set undoes the start in the same way completion does,
                // and also shows the exception message.
                e.printStackTrace();
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                btnPlay.setImageResource(R.drawable.ic_timeline_audio);
                visualizerNormal.setVisibility(View.VISIBLE);
                isPlaying = false;
                cleanUp(visualizerAnswer);
            }

        } else {
            mPlayer.release();
        }
    }


}
