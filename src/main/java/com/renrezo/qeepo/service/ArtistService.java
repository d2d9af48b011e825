/*
 * Fetches and sends artist, message, timeline, wall, album, comment and token data through a
 * remote JSON API. Each request URL is the HOME_URL string resource plus a path resource, and each
 * request carries the "token" setting read from SettingUtil. Methods built on HttpUtil.fetchString
 * first check the HTTP statusCode in the returned CommonModel. On 200 they parse responseString,
 * copy the body's status_code, and either turn a result array into a Vector of CommonModel rows or
 * join the errors array into one string. Methods built on postData, postDataVoice, postLike or
 * deleteData parse the returned text directly. The resContent and content fields hold only the
 * latest response, and each method reads them right after assigning them.
 */
package com.renrezo.qeepo.service;

import android.app.Activity;

import com.parse.entity.mime.MultipartEntity;
import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.HttpUtil;
import com.renrezo.qeepo.utils.SettingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers get plain CommonModel maps back. Every key a screen reads (status_code, message, errors,
 * result and so on) is set by one of the methods below, so renaming a key here means changing its
 * readers as well.
 */
public class ArtistService {
    /**
     * Used both to resolve the URL string resources and to reach the SettingUtil instance that
     * holds the stored token.
     */
    private final Activity activity;
    /**
     * Response holder returned by HttpUtil.fetchString. The code reads statusCode from it as an
     * object and responseString and statusLine as properties. Every fetching method replaces it.
     */
    private CommonModel resContent;
    /**
     * Raw reply text from the posting and deleting helpers, parsed straight into a JSONObject by
     * the same method that set it.
     */
    private String content;

    public ArtistService(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns status_code and message. On status 1 it also returns result, one row per artist, and
     * channels, the space-stripped names of followed artists with no repeats. On another status it
     * returns errors instead. On a non-200 reply it returns status_code 0 and the HTTP status line
     * as errors.
     */
    public CommonModel getAllArtistList(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        // The path resource is appended as is, so any separator between the two parts must already
        // be in the resources.
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_ALL_ARTIST_LIST);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        // equals(200) boxes 200 to an Integer, so only an Integer statusCode of 200 matches; a
        // Long or a String "200" would take the failure branch.
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            // getInt throws JSONException when status_code is missing or not numeric, and it
            // propagates through the throws Exception clause instead of becoming status_code 0.
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            // Only 1 counts as success. Any other value goes to the errors branch, which expects
            // an errors array in the body.
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                // Rows and channels go into Vector lists. Callers receive these same lists through
                // getProperty.
                List<CommonModel> listResult = new Vector<>();
                List<String> listChannel = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    // The key order of a JSONObject is not fixed, so each branch must work no
                    // matter which key of the row comes first.
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "id":
                            case "token":
                                // id and token are stored as Integer objects, and getInt throws if
                                // either is JSON null or not numeric, because these cases have no
                                // null check.
                                Integer value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            case "is_follow":
                            case "is_artist":
                                // is_follow and is_artist are stored as Boolean, and a null or
                                // non-boolean value throws here, failing the whole call.
                                Boolean flag = row.getBoolean(key);
                                modelRow.setProperty(key, flag);
                                break;
                            default:
                                // Any other JSON null becomes an empty string, so callers never
                                // see the text "null" for these keys.
                                if (!row.isNull(key)) {
                                    String text = row.get(key).toString();
                                    modelRow.setProperty(key, text);
                                    // A followed artist's name is also collected as a channel
                                    // name. This runs inside the default branch because name is a
                                    // plain text field.
                                    if (key.equals("name")) {
                                        // is_follow is read again from the JSON row, not from
                                        // modelRow, so the test works even when name is iterated
                                        // before is_follow. A name row without is_follow throws
                                        // here.
                                        boolean isFollow = row.getBoolean("is_follow");
                                        if (isFollow) {
                                            // Only plain spaces are removed, so "Ann Lee" and
                                            // "AnnLee" both become "AnnLee" and give a single
                                            // channel entry. A tab or other whitespace would stay
                                            // in the name.
                                            if (!isExistChannel(listChannel, text.replace(" ", ""))) {
                                                listChannel.add(text.replace(" ", ""));
                                            }
                                        }
                                    }

                                } else {
                                    modelRow.setProperty(key, "");
                                }
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                // channels is set on every successful reply, as an empty list when nobody is
                // followed.
                modelResult.setProperty("channels", listChannel);
                modelResult.setProperty("result", listResult);
            } else {
                // On a non-1 status the errors array is required; getJSONArray throws if it is
                // missing.
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    // Each error is followed by a space and a newline, so ["a","b"] becomes "a \nb
                    // \n", with a trailing break.
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            // Status 0 signals a non-200 HTTP reply. No message key is set in this branch, so
            // callers must not count on it.
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Linear search with case-sensitive equals, which gives the same answer as
     * listChannel.contains(channel). Adding n names this way costs about n²/2 comparisons in
     * total.
     */
    private boolean isExistChannel(List<String> listChannel, String channel) {
        boolean cond = false;
        for (int i = 0; i < listChannel.size(); i++) {
            if (listChannel.get(i).equals(channel)) {
                cond = true;
                break;
            }
        }
        return cond;
    }

    /**
     * Loads the message list into result rows. Five counter-style keys become Integer, two flags
     * become Boolean, and everything else is copied as text. The failure branches match
     * getAllArtistList.
     */
    public CommonModel getAllMessageList() throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_LIST_MESSAGE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "id":
                            case "token":
                            case "cached_questions_total":
                            case "cached_answers_total":
                            case "token_message":
                                // A null in any of these five keys makes getInt throw, because no
                                // isNull check comes first.
                                Integer value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            case "is_follow":
                            case "is_artist":
                                Boolean flag = row.getBoolean(key);
                                modelRow.setProperty(key, flag);
                                break;
                            default:
                                // Without an isNull check, a JSON null lands here as
                                // JSONObject.NULL, whose toString gives the text "null".
                                String text = row.get(key).toString();
                                modelRow.setProperty(key, text);
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Reads the questions array, not results. Each question row is flattened so that the sender's
     * name and thumbnail sit next to the question's own fields.
     */
    public CommonModel getAnsweredMessageByArtist() throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_LIST_ANSWER_MESSAGE_BY_ARTIST);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("questions");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "sender":
                                // Only two sender fields are copied. If the row also has a
                                // top-level name key, whichever of the two is iterated later
                                // overwrites the other.
                                JSONObject oSender = row.getJSONObject("sender");
                                modelRow.setProperty("name", oSender.getString("name"));
                                modelRow.setProperty("user_avatar_thumb", oSender.getString("user_avatar_thumb"));
                                break;
                            // The recipient object is skipped entirely, so no recipient data
                            // reaches callers.
                            case "recipient":
                                break;
                            case "id":
                                // Only id is converted to Integer. Every other scalar, including
                                // numbers and JSON null, is stored as its toString text.
                                Integer value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            default:
                                String text = row.get(key).toString();
                                modelRow.setProperty(key, text);
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Same parsing as getAnsweredMessageByArtist, applied to the unanswered-question resource.
     * Both methods must change together if the row layout changes.
     */
    public CommonModel getUnanswerMessageByArtist() throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_LIST_UNANSWER_MESSAGE_BY_ARTIST);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("questions");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "sender":
                                // getJSONObject and getString throw if sender is null or lacks
                                // name or user_avatar_thumb, which fails the whole list.
                                JSONObject oSender = row.getJSONObject("sender");
                                modelRow.setProperty("name", oSender.getString("name"));
                                modelRow.setProperty("user_avatar_thumb", oSender.getString("user_avatar_thumb"));
                                break;
                            case "recipient":
                                break;
                            case "id":
                                Integer value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            default:
                                String text = row.get(key).toString();
                                modelRow.setProperty(key, text);
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Lists the questions of one artist, given as an id string placed into the resource path.
     * Sender and recipient objects are both dropped, leaving the id and the question's own text
     * fields.
     */
    public CommonModel getAllListMessageByArtist(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_LIST_MESSAGE_BY_ARTIST);
        // replace swaps every ":id" in the path for the given text, so with id "42" a path
        // "a/:id/b" becomes "a/42/b". The id is inserted as given.
        SERVER_URL = SERVER_URL.replace(":id", id);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("questions");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            // Unlike the answered and unanswered lists, this method copies no
                            // sender data, so these rows have no name or user_avatar_thumb.
                            case "sender":
                                break;
                            case "recipient":
                                break;
                            case "id":
                                Integer value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            default:
                                String text = row.get(key).toString();
                                modelRow.setProperty(key, text);
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Loads one message and flattens it into question_* and answer_* keys on the returned model
     * itself, without a result row. is_answered is the string "1" or "0", not a Boolean.
     */
    public CommonModel getDetailMessage(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        // The message id is appended after a slash to the same resource that getAllMessageList and
        // postMessage use.
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_LIST_MESSAGE)
                + "/" + id;
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                // type is the only question field read without a null check. body, photo_medium,
                // video_url and audio_url fall back to "" when they are JSON null.
                modelResult.setProperty("question_type", oResult.getString("type"));
                if (!oResult.isNull("body")) {
                    modelResult.setProperty("question_text", oResult.getString("body"));
                } else {
                    modelResult.setProperty("question_text", "");
                }
                // The photo uses the photo_medium variant. A missing key is treated like null
                // here, because isNull is true for absent keys.
                if (!oResult.isNull("photo_medium")) {
                    modelResult.setProperty("question_photo", oResult.getString("photo_medium"));

                } else {
                    modelResult.setProperty("question_photo", "");
                }
                if (!oResult.isNull("video_url")) {
                    modelResult.setProperty("question_video", oResult.getString("video_url"));
                } else {
                    modelResult.setProperty("question_video", "");
                }
                if (!oResult.isNull("audio_url")) {
                    modelResult.setProperty("question_audio", oResult.getString("audio_url"));
                } else {
                    modelResult.setProperty("question_audio", "");
                }
                // An absent answer key is also treated as unanswered, since isNull returns true
                // for both a missing key and a JSON null.
                if (!oResult.isNull("answer")) {
                    modelResult.setProperty("is_answered", "1");
                    JSONObject row = oResult.getJSONObject("answer");
                    // The answer fields are only set when is_answered is "1", so callers should
                    // test that flag before reading them.
                    modelResult.setProperty("answer_type", row.getString("type"));
                    if (!row.isNull("body")) {
                        modelResult.setProperty("answer_text", row.getString("body"));
                    } else {
                        modelResult.setProperty("answer_text", "");
                    }
                    if (!row.isNull("photo_medium")) {
                        modelResult.setProperty("answer_photo", row.getString("photo_medium"));
                    } else {
                        modelResult.setProperty("answer_photo", "");
                    }
                    if (!row.isNull("video_url")) {
                        modelResult.setProperty("answer_video", row.getString("video_url"));
                    } else {
                        modelResult.setProperty("answer_video", "");
                    }
                    if (!row.isNull("audio_url")) {
                        modelResult.setProperty("answer_audio", row.getString("audio_url"));
                    } else {
                        modelResult.setProperty("answer_audio", "");
                    }
                } else {
                    // In this case none of the answer_* keys exist on the model.
                    modelResult.setProperty("is_answered", "0");
                }
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Fetches one page of an artist's timeline, 20 items per page. No message key is set, even on
     * success.
     */
    public CommonModel getTimelineArtistList(int idArtist, int pages) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_TIMELINE_ARTIST);
        SERVER_URL = SERVER_URL.replace(":id", String.valueOf(idArtist));
        // For idArtist 7 and pages 2, the ":id" placeholder becomes "7" and the URL ends
        // "?page=2&per_page=20". pages is sent unchecked, so 0 or a negative page goes to the
        // server as is.
        SERVER_URL = SERVER_URL + "?page=" + pages + "&per_page=20";
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Null checks come first, so a JSON null in any key, typed or not, becomes
                        // "" and never reaches getInt or getBoolean.
                        if (row.isNull(key)) {
                            modelRow.setProperty(key, "");
                        } else {
                            // These ten keys are stored as int, autoboxed to Integer. A non-null
                            // value that is not numeric throws.
                            if (key.equals("id") || key.equals("photo_file_size") || key.equals("wall_id")
                                    || key.equals("like") || key.equals("dislike") || key.equals("user_id")
                                    || key.equals("video_file_size") || key.equals("token")
                                    || key.equals("audio_file_size") || key.equals("count_comment")) {
                                int value = row.getInt(key);
                                modelRow.setProperty(key, value);
                            } else {
                                // These three flags become Boolean. Every remaining non-null key
                                // is copied as its toString text, so nested objects or arrays
                                // arrive as JSON text.
                                if (key.equals("is_like") || key.equals("is_dislike") || key.equals("is_open")) {
                                    Boolean value = row.getBoolean(key);
                                    modelRow.setProperty(key, value);
                                } else {
                                    String value = row.get(key).toString();
                                    modelRow.setProperty(key, value);
                                }
                            }
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Fetches one page of the general timeline, 10 items per page. The typed keys are the same as
     * in getTimelineArtistList, but two of them are renamed as shown below.
     */
    public CommonModel getTimelineList(int pages) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_TIMELINE);
        SERVER_URL = SERVER_URL + "?page=" + pages + "&per_page=10";
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (row.isNull(key)) {
                            modelRow.setProperty(key, "");
                        } else {
                            if (key.equals("id") || key.equals("photo_file_size") || key.equals("wall_id")
                                    || key.equals("like") || key.equals("dislike") || key.equals("user_id")
                                    || key.equals("video_file_size") || key.equals("token")
                                    || key.equals("audio_file_size") || key.equals("count_comment")) {
                                // The row's own id is stored as id_timeline, and user_id takes
                                // over the id key. So {"id":5,"user_id":9} yields id_timeline 5
                                // and id 9.
                                int value = row.getInt(key);
                                switch (key) {
                                    // The renaming happens only for non-null values. A null
                                    // user_id or id is stored under its original name as "", and
                                    // then id or id_timeline is absent.
                                    case "user_id":
                                        modelRow.setProperty("id", value);
                                        break;
                                    case "id":
                                        modelRow.setProperty("id_timeline", value);
                                        break;
                                    default:
                                        modelRow.setProperty(key, value);
                                        break;
                                }
                            } else {
                                if (key.equals("is_like") || key.equals("is_dislike") || key.equals("is_open")) {
                                    Boolean value = row.getBoolean(key);
                                    modelRow.setProperty(key, value);
                                } else {
                                    String value = row.get(key).toString();
                                    modelRow.setProperty(key, value);
                                }
                            }
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Lists followed artists. Four numeric keys become Integer, three flags become Boolean, and
     * other keys become text, with "" for null.
     */
    public CommonModel getFollowingArtistList(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_FOLLOWING_ARTIST_LIST);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        switch (key) {
                            case "id":
                            case "follow_id":
                            case "token_open_content":
                            case "token_message":
                                // A null in any of these numeric keys throws, since the isNull
                                // fallback exists only in the default branch.
                                int value = row.getInt(key);
                                modelRow.setProperty(key, value);
                                break;
                            case "is_follow":
                            case "is_artist":
                            case "open_content":
                                Boolean flag = row.getBoolean(key);
                                modelRow.setProperty(key, flag);
                                break;
                            default:
                                if (!row.isNull(key)) {
                                    String text = row.get(key).toString();
                                    modelRow.setProperty(key, text);
                                } else {
                                    modelRow.setProperty(key, "");
                                }
                                break;
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Sends the model as form data to the follow resource and returns status_code and message. The
     * HTTP status is not checked: the reply text must be JSON with both keys, or parsing throws.
     */
    public CommonModel postFollow(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POST_FOLLOW);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        int status_code = oResult.getInt("status_code");
        modelResult.setProperty("status_code", status_code);
        modelResult.setProperty("message", oResult.getString("message"));
        // Errors are collected only for a non-1 status, and only when an errors value is present
        // and not null.
        if (status_code != 1) {
            if (!oResult.isNull("errors")) {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        }
        return modelResult;
    }

    /**
     * Same flow as postFollow, against the open-content resource.
     */
    public CommonModel postOpenContent(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_OPEN_CONTENT);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        int status_code = oResult.getInt("status_code");
        modelResult.setProperty("status_code", status_code);
        // The reply's text is read from the key "messages" but stored under "message", so callers
        // use one key name across methods.
        modelResult.setProperty("message", oResult.getString("messages"));
        if (status_code != 1) {
            if (!oResult.isNull("errors")) {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        }
        return modelResult;
    }

    /**
     * Loads one artist's profile into a single CommonModel under result. A non-1 status leaves
     * only status_code and message, with no errors key.
     */
    public CommonModel getProfileArtist(int id) throws Exception {
        CommonModel modelResult = new CommonModel();
        // The id is appended straight after the artist-list path with no separator, so id 12 gives
        // that path followed by "12".
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_ALL_ARTIST_LIST)
                + id;
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            modelResult.setProperty("message", oResult.getString("message"));
            if (status_code == 1) {
                JSONObject row = oResult.getJSONObject("result");
                CommonModel modelRow = new CommonModel();
                Iterator<?> keys = row.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // The null check runs before any key test, so every null field, even one
                    // skipped below, gets an "" entry.
                    if (row.isNull(key)) {
                        modelRow.setProperty(key, "");
                    } else {
                        if (key.equals("id")) {
                            int value = row.getInt(key);
                            modelRow.setProperty(key, value);
                        } else {
                            // The single | evaluates both equals calls, but the outcome is the
                            // same as with ||.
                            if (key.equals("is_follow") | key.equals("is_artist")) {
                                Boolean value = row.getBoolean(key);
                                modelRow.setProperty(key, value);
                            } else {
                                // Each key of each profile object becomes a header, a one-entry
                                // CommonModel and a one-item child list. So
                                // [{"Born":"1990"},{"Genre":"Pop"}] gives headers [Born, Genre]
                                // and children Born→["1990"], Genre→["Pop"].
                                if (key.equals("profile")) {
                                    JSONArray arrayProfile = row.getJSONArray("profile");
                                    List<CommonModel> listProfile = new Vector<>();
                                    List<String> listDataHeader = new Vector<>();
                                    HashMap<String, List<String>> listDataChild = new HashMap<>();

                                    for (int i = 0; i < arrayProfile.length(); i++) {
                                        JSONObject rowProfile = arrayProfile.getJSONObject(i);
                                        Iterator<?> keysJ = rowProfile.keys();
                                        while (keysJ.hasNext()) {
                                            CommonModel modelProfile = new CommonModel();
                                            String keyProfile = (String) keysJ.next();
                                            List<String> listChild = new ArrayList<>();
                                            String value = rowProfile.get(keyProfile).toString();
                                            modelProfile.setProperty(keyProfile, value);
                                            listProfile.add(modelProfile);
                                            listDataHeader.add(keyProfile);
                                            listChild.add(value);
                                            // put replaces earlier entries, so a key repeated in a
                                            // later profile object appears twice in the headers
                                            // but keeps only its last value in listDataChild.
                                            listDataChild.put(keyProfile, listChild);
                                        }
                                    }
                                    modelRow.setProperty("listDataChild", listDataChild);
                                    modelRow.setProperty("listDataHeader", listDataHeader);
                                    modelRow.setProperty("profile", listProfile);
                                } else {
                                    // Non-null data_pribadi and cost values are left out of the
                                    // row. Every other key is copied as text.
                                    if (!(key.equals("data_pribadi") | key.equals("cost"))) {
                                        String value = row.get(key).toString();
                                        modelRow.setProperty(key, value);
                                    }
                                }
                            }
                        }
                    }
                }
                modelResult.setProperty("result", modelRow);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Posts the model to the unfollow resource and returns only status_code and message. Any
     * errors value in the reply is not read.
     */
    public CommonModel postUnFollow(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POST_UNFOLLOW);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));

        return modelResult;
    }

    /**
     * Lists an artist's photo albums. Each album's contents array becomes a list of CommonModel
     * items stored under the key "content".
     */
    public CommonModel getAlbumPhotoArtistList(String idArtist) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_ALBUMPHOTO_ARTIST);
        SERVER_URL = SERVER_URL.replace(":id", idArtist);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (row.isNull(key)) {
                            modelRow.setProperty(key, "");
                        } else {
                            // Album id and user_id are converted to Integer. Other non-null keys
                            // except contents become text.
                            if (key.equals("id") || key.equals("user_id")) {
                                int value = row.getInt(key);
                                modelRow.setProperty(key, value);

                            } else {
                                if (key.equals("contents")) {
                                    List<CommonModel> listContent = new Vector<>();
                                    JSONArray arrayContent = row.getJSONArray("contents");
                                    for (int j = 0; j < arrayContent.length(); j++) {
                                        CommonModel modelContent = new CommonModel();
                                        JSONObject rowJ = arrayContent.getJSONObject(j);
                                        Iterator<?> keysJ = rowJ.keys();
                                        while (keysJ.hasNext()) {
                                            String keyJ = (String) keysJ.next();
                                            // Inside an item only id is converted to int. Every
                                            // other value is cast to String, so a number, boolean
                                            // or null there throws ClassCastException.
                                            if (keyJ.equals("id")) {
                                                modelContent.setProperty(keyJ, rowJ.getInt(keyJ));
                                            } else {
                                                String valueJ = (String) rowJ.get(keyJ);
                                                modelContent.setProperty(keyJ, valueJ);
                                            }
                                        }
                                        listContent.add(modelContent);
                                    }
                                    // The stored key is "content", singular, not the JSON name
                                    // "contents".
                                    modelRow.setProperty("content", listContent);
                                } else {
                                    String value = row.get(key).toString();
                                    modelRow.setProperty(key, value);
                                }
                            }
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Same parsing as getAlbumPhotoArtistList, against the video album resource. Both methods must
     * change together if the album layout changes.
     */
    public CommonModel getAlbumVideoArtistList(String idArtist) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_ALBUMVIDEO_ARTIST);
        SERVER_URL = SERVER_URL.replace(":id", idArtist);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            if (status_code == 1) {
                JSONArray arrayResultS = oResult.getJSONArray("results");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel modelRow = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> keys = row.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        if (row.isNull(key)) {
                            modelRow.setProperty(key, "");
                        } else {
                            if (key.equals("id") || key.equals("user_id")) {
                                int value = row.getInt(key);
                                modelRow.setProperty(key, value);

                            } else {
                                if (key.equals("contents")) {
                                    List<CommonModel> listContent = new Vector<>();
                                    JSONArray arrayContent = row.getJSONArray("contents");
                                    for (int j = 0; j < arrayContent.length(); j++) {
                                        CommonModel modelContent = new CommonModel();
                                        JSONObject rowJ = arrayContent.getJSONObject(j);
                                        Iterator<?> keysJ = rowJ.keys();
                                        while (keysJ.hasNext()) {
                                            String keyJ = (String) keysJ.next();
                                            if (keyJ.equals("id")) {
                                                modelContent.setProperty(keyJ, rowJ.getInt(keyJ));
                                            } else {
                                                String valueJ = (String) rowJ.get(keyJ);
                                                modelContent.setProperty(keyJ, valueJ);
                                            }
                                        }
                                        listContent.add(modelContent);
                                    }
                                    modelRow.setProperty("content", listContent);
                                } else {
                                    String value = row.get(key).toString();
                                    modelRow.setProperty(key, value);
                                }
                            }
                        }
                    }
                    listResult.add(modelRow);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Posts form data to the answer resource of one message, with ":id" replaced by idMsg. Errors
     * are gathered whenever present and not null, whatever the status_code.
     */
    public CommonModel postMessageForArtist(CommonModel model, String idMsg) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_LIST_MESSAGE_ANSWER);
        SERVER_URL = SERVER_URL.replace(":id", idMsg);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Same target and reply handling as postMessageForArtist, but the body is a multipart entity
     * sent through postDataVoice.
     */
    public CommonModel postMessageForArtisVoice(MultipartEntity model, String idMsg) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_LIST_MESSAGE_ANSWER);
        SERVER_URL = SERVER_URL.replace(":id", idMsg);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postDataVoice(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Posts a new message as form data to the message-list resource, which getAllMessageList reads
     * with GET. The reply must be JSON with status_code and message.
     */
    public CommonModel postMessage(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_LIST_MESSAGE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Sends "id=<id>" to the like resource through HttpUtil.postLike. It returns the updated like
     * and dislike counts, message and any errors, but no status_code.
     */
    public CommonModel postLike(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POST_LIKE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        // The body is built by plain concatenation, so id "15" sends "id=15", and the id text is
        // not encoded further here.
        content = HttpUtil.postLike(SERVER_URL, "id=" + id, strToken);
        JSONObject oResult = new JSONObject(content);
        // The counts come from the first element of results, so a reply whose results is missing
        // or empty throws before message or errors are read.
        JSONArray arrayResults = oResult.getJSONArray("results");
        int like = arrayResults.getJSONObject(0).getInt("like");
        int dislike = arrayResults.getJSONObject(0).getInt("dislike");
        modelResult.setProperty("like", like);
        modelResult.setProperty("dislike", dislike);
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Same as postLike, against the dislike resource. Both return the current like and dislike
     * totals.
     */
    public CommonModel postDislike(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POST_DISLIKE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postLike(SERVER_URL, "id=" + id, strToken);
        JSONObject oResult = new JSONObject(content);
        JSONArray arrayResults = oResult.getJSONArray("results");
        int like = arrayResults.getJSONObject(0).getInt("like");
        int dislike = arrayResults.getJSONObject(0).getInt("dislike");
        modelResult.setProperty("like", like);
        modelResult.setProperty("dislike", dislike);
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Calls deleteData on the wall-record resource with the id appended directly, and returns an
     * empty model. The reply text is not read.
     */
    public CommonModel deleteWall(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_DELETE_WALL_RECORD)
                + id;
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        HttpUtil.deleteData(SERVER_URL, strToken);

        return modelResult;
    }

    /**
     * Like deleteWall, but appends "wall_id=" before the id, so id "8" gives the resource followed
     * by "wall_id=8".
     */
    public CommonModel deleteWall2(String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_DELETE_WALL_RECORD)
                + "wall_id=" + id;
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        HttpUtil.deleteData(SERVER_URL, strToken);

        return modelResult;
    }

    /**
     * Posts a multipart message to the message-list resource. errors is gathered whenever it is
     * present and not null.
     */
    public CommonModel postMessageVoice(MultipartEntity model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_GET_LIST_MESSAGE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        // The multipart entity is passed through unchanged. postDataVoice must return JSON text
        // containing status_code and message.
        content = HttpUtil.postDataVoice(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Posts to the wall. errors is gathered whenever it is present and not null.
     */
    public CommonModel postWall(CommonModel model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POSTING_WALL);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        // The model is sent as form data. This method and postVoice share the wall resource and
        // differ only in body encoding.
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Posts a multipart body to the wall resource through postDataVoice, collecting errors
     * whenever they are present and not null.
     */
    public CommonModel postVoice(MultipartEntity model) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_POSTING_WALL);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postDataVoice(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        }
        return modelResult;
    }

    /**
     * Returns status_code and token_balance. On a 200 reply both must be present as numbers, since
     * the body's status_code is not checked before token_balance is read.
     */
    public CommonModel getTokenBalance() throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL) + activity.getString(R.string.URL_TOKEN_BALANCE);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            modelResult.setProperty("status_code", oResult.getInt("status_code"));
            modelResult.setProperty("token_balance", oResult.getInt("token_balance"));
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Calls deleteData on the message's offensive-flag resource, with ":id" replaced by idMsg, and
     * parses the reply like postFollow. Errors are read only for a non-1 status.
     */
    public CommonModel setOffensive(String idMsg) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_MESSAGE_SET_OFFENSIVE);
        SERVER_URL = SERVER_URL.replace(":id", idMsg);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.deleteData(SERVER_URL, strToken);
        JSONObject oResult = new JSONObject(content);
        int status_code = oResult.getInt("status_code");
        modelResult.setProperty("status_code", status_code);
        modelResult.setProperty("message", oResult.getString("message"));
        if (status_code != 1) {
            if (!oResult.isNull("errors")) {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        }
        return modelResult;
    }

    /**
     * Posts a comment as form data, with ":wall_id" in the path replaced by id. Unlike the other
     * posting methods, errors is always set, to "" when the reply has none.
     */
    public CommonModel postCommentWall(CommonModel model, String id) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_POST_COMMENT_WALL);
        SERVER_URL = SERVER_URL.replace(":wall_id", id);
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        content = HttpUtil.postData(SERVER_URL, model, strToken);
        JSONObject oResult = new JSONObject(content);
        modelResult.setProperty("status_code", oResult.getInt("status_code"));
        modelResult.setProperty("message", oResult.getString("message"));
        if (!oResult.isNull("errors")) {
            JSONArray arrayError = oResult.getJSONArray("errors");
            String strErrorText = "";
            for (int i = 0; i < arrayError.length(); i++) {
                strErrorText += arrayError.getString(i) + " \n";
            }
            modelResult.setProperty("errors", strErrorText);
        } else {
            modelResult.setProperty("errors", "");
        }
        return modelResult;
    }

    /**
     * Loads one page of a wall's comments, together with last_page (a Boolean) and current_page
     * (an Integer) from the pagination object. Each comment and its user are merged into one row.
     */
    public CommonModel getCommentWall(String id, int pages) throws Exception {
        CommonModel modelResult = new CommonModel();
        String SERVER_URL = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_COMMENT_WALL);
        SERVER_URL = SERVER_URL.replace(":wall_id", id);
        // The trailing + "" changes nothing. For pages 3 the URL ends "?page=3", with no per_page
        // value.
        SERVER_URL = SERVER_URL + "?page=" + pages + "";
        String strToken = SettingUtil.getInstance(activity).getProperty("token");
        resContent = HttpUtil.fetchString(SERVER_URL, strToken);
        if (resContent.getObject("statusCode").equals(200)) {
            JSONObject oResult = new JSONObject(resContent.getProperty("responseString"));
            int status_code = oResult.getInt("status_code");
            modelResult.setProperty("status_code", status_code);
            if (status_code == 1) {
                JSONObject jsonResult = oResult.getJSONObject("result");
                JSONObject jsonPage = oResult.getJSONObject("pagination");
                modelResult.setProperty("last_page", jsonPage.getBoolean("last_page"));
                modelResult.setProperty("current_page", jsonPage.getInt("current_page"));
                JSONArray arrayResultS = jsonResult.getJSONArray("comments");
                List<CommonModel> listResult = new Vector<>();
                for (int i = 0; i < arrayResultS.length(); i++) {
                    CommonModel model = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    // Both comment and user objects are required in each row; getJSONObject throws
                    // if either is missing or null.
                    JSONObject jsnComment = row.getJSONObject("comment");
                    JSONObject jsnUser = row.getJSONObject("user");
                    {
                        Iterator<?> keys = jsnComment.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            // All comment and user values are stored as strings via getString, so
                            // numeric ids arrive as text here, unlike the other lists.
                            String val = jsnComment.getString(key);
                            model.setProperty(key, val);
                        }
                    }
                    {
                        // The user pass runs second, so a key found in both objects, such as id,
                        // keeps the user's value in the merged row.
                        Iterator<?> keys = jsnUser.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String val = jsnUser.getString(key);
                            model.setProperty(key, val);
                        }
                    }
                    listResult.add(model);
                }
                modelResult.setProperty("result", listResult);
            } else {
                JSONArray arrayError = oResult.getJSONArray("errors");
                String strErrorText = "";
                for (int i = 0; i < arrayError.length(); i++) {
                    strErrorText += arrayError.getString(i) + " \n";
                }
                modelResult.setProperty("errors", strErrorText);
            }
        } else {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors", resContent.getProperty("statusLine"));
        }
        return modelResult;
    }
}
