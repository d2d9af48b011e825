/*
 * Performs the account, profile-image, token and payment HTTP calls and turns each JSON reply into
 * a CommonModel. Each method builds its URL from the HOME_URL resource plus an endpoint resource,
 * and most attach the saved token from SettingUtil. POST methods go through HttpUtil.postData or
 * postDataRegis and parse the raw body kept in content. GET methods use HttpUtil.fetchString,
 * whose model carries statusCode, responseString and statusLine; they parse the body only when
 * statusCode equals 200 and otherwise report status_code 0 with the status line as errors. Success
 * is status_code 1, with data under keys such as result, user or token; failures usually carry
 * errors as one string.
 */
package com.renrezo.qeepo.service;

import android.app.Activity;

import com.renrezo.qeepo.R;
import com.renrezo.qeepo.model.CommonModel;
import com.renrezo.qeepo.utils.HttpUtil;
import com.renrezo.qeepo.utils.SettingUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserService
{
    /**
     * Source of the string resources and the context for SettingUtil.getInstance.
     */
    private Activity activity;
    /**
     * Raw body of the most recent POST reply, overwritten by each POST-based method.
     */
    private String content;

    public UserService(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Posts the current, new and confirmation passwords as JSON with the saved token. Any
     * exception inside the try is printed, and the model comes back with only the fields set
     * before it, so status_code may be absent.
     */
    public CommonModel resetPassword(CommonModel param) throws Exception
    {
        CommonModel modelResult = new CommonModel();

        try
        {
            String url = activity.getString(R.string.HOME_URL)
                    + activity.getString(R.string.URL_CHANGE_PASSWORD);
            String token = SettingUtil.getInstance(activity).getProperty(
                    "token");

            String currentPass = param.getProperty("current_password");
            String newPass = param.getProperty("password");
            String confirmPass = param.getProperty("password_confirmation");

            JSONObject json = new JSONObject();
            json.put("current_password", currentPass);
            json.put("password", newPass);
            json.put("password_confirmation", confirmPass);

            content = HttpUtil.postData(url, json, token);

            JSONObject object = new JSONObject(content);
            String resultMessage = object.getString("message");
            modelResult.setProperty("message", resultMessage);
            // The server signals failure with the message "Failed" in any letter case; only then
            // is errors read.
            if (resultMessage.equalsIgnoreCase("Failed"))
            {
                JSONArray errorMessages = object.getJSONArray("errors");
                StringBuilder builder = new StringBuilder();
                // Messages are joined with no separator, so ["a","b"] becomes "ab".
                for (int i = 0; i < errorMessages.length(); i++)
                {
                    builder.append(errorMessages.getString(i));
                }
                modelResult.setProperty("errors", builder.toString());
            }

            // Set last, so an exception in the earlier parsing leaves the result without
            // status_code.
            modelResult.setProperty("status_code", object.getInt("status_code"));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return modelResult;
    }

    /**
     * Sends param through postDataRegis. Status 1 adds the token. Any other status joins errors
     * with " \n" after each one, so ["Email taken","Too short"] becomes "Email taken \nToo short
     * \n". Exceptions reach the caller.
     */
    public CommonModel register(CommonModel param) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_REGISTER);

        content = HttpUtil.postDataRegis(url, param);

        JSONObject object = new JSONObject(content);
        int status = object.getInt("status_code");
        modelResult.setProperty("status_code", status);
        modelResult.setProperty("message", object.getString("message"));
        if (status == 1)
        {
            String token = object.getString("token");
            modelResult.setProperty("token", token);
        }
        else
        {
            JSONArray arrayError = object.getJSONArray("errors");
            String errMsg = "";
            for (int i = 0; i < arrayError.length(); i++)
                errMsg += arrayError.getString(i) + " \n";
            modelResult.setProperty("errors", errMsg);
        }

        return modelResult;
    }

    /**
     * Uses the same URL, request and parsing as register, so both return identical shapes.
     */
    public CommonModel registerFB(CommonModel param) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_REGISTER);

        content = HttpUtil.postDataRegis(url, param);

        JSONObject object = new JSONObject(content);
        int status = object.getInt("status_code");
        modelResult.setProperty("status_code", status);
        modelResult.setProperty("message", object.getString("message"));
        if (status == 1)
        {
            String token = object.getString("token");
            modelResult.setProperty("token", token);
        }
        else
        {
            JSONArray arrayError = object.getJSONArray("errors");
            String errMsg = "";
            for (int i = 0; i < arrayError.length(); i++)
                errMsg += arrayError.getString(i) + " \n";
            modelResult.setProperty("errors", errMsg);
        }

        return modelResult;
    }

    /**
     * On status 1, the user object is copied key by key into a nested CommonModel under "user".
     * user_id is stored as an int and is_artist as a Boolean. Every other key is stored as its
     * toString text, so 5 becomes "5" and a JSON null becomes "null". Any other status gives the
     * joined errors text.
     */
    public CommonModel login(CommonModel param) throws Exception
    {

        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_LOGIN);
        content = HttpUtil.postData(url, param);

        JSONObject object = new JSONObject(content);

        int status = object.getInt("status_code");
        modelResult.setProperty("status_code", status);
        if (status == 1)
        {
            JSONObject result = object.getJSONObject("user");
            CommonModel model = new CommonModel();
            Iterator<?> iterator = result.keys();
            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                switch (key)
                {
                    case "user_id":
                        int value = result.getInt(key);
                        model.setProperty(key, value);
                        break;

                    case "is_artist":
                        Boolean valueIsArtist = result.getBoolean(key);
                        model.setProperty(key, valueIsArtist);
                        break;

                    default:
                        String rawValue = result.get(key).toString();
                        model.setProperty(key, rawValue);
                        break;
                }
            }
            modelResult.setProperty("user", model);
        }
        else
        {
            JSONArray arrayError = object.getJSONArray("errors");
            String errMsg = "";
            for (int i = 0; i < arrayError.length(); i++)
                errMsg += arrayError.getString(i) + " \n";
            modelResult.setProperty("errors", errMsg);
        }

        return modelResult;
    }

    /**
     * Every param value is converted with toString and posted as one flat JSON object with the
     * token. The reply gives status_code and message only.
     */
    public CommonModel changePhotoCover(CommonModel param) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_UPDATE_IMAGE_PROFILE);
        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        JSONObject obj;

        final Map<String, Object> map = param.getMap();
        final Iterator<String> iterator = map.keySet().iterator();

        obj = new JSONObject();

        while (iterator.hasNext())
        {
            final String key = iterator.next();
            String value = map.get(key).toString();
            obj.put(key, value);
        }
        content = HttpUtil.postData(url, obj, token);
        JSONObject object = new JSONObject(content);
        modelResult.setProperty("status_code", object.getInt("status_code"));
        modelResult.setProperty("message", object.getString("message"));
        return modelResult;
    }

    /**
     * Like changePhotoCover, but the fields are wrapped as {"user": {...}} and sent to URL_USER.
     */
    public CommonModel changePhotoAvatar(CommonModel param) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_USER);
        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        JSONObject obj;

        final Map<String, Object> map = param.getMap();
        final Iterator<String> iterator = map.keySet().iterator();

        obj = new JSONObject();
        JSONObject objUser = new JSONObject();

        while (iterator.hasNext())
        {
            final String key = iterator.next();
            String value = map.get(key).toString();
            obj.put(key, value);
        }
        objUser.put("user", obj);
        content = HttpUtil.postData(url, objUser, token);
        JSONObject object = new JSONObject(content);
        modelResult.setProperty("status_code", object.getInt("status_code"));
        modelResult.setProperty("message", object.getString("message"));
        return modelResult;
    }

    /**
     * Posts to the login URL with "/facebook" appended and parses the reply exactly as login does.
     */
    public CommonModel loginFB(CommonModel param) throws Exception
    {

        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_LOGIN) + "/facebook";
        content = HttpUtil.postData(url, param);

        JSONObject object = new JSONObject(content);

        int status = object.getInt("status_code");
        modelResult.setProperty("status_code", status);
        if (status == 1)
        {
            JSONObject result = object.getJSONObject("user");
            CommonModel model = new CommonModel();
            Iterator<?> iterator = result.keys();
            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                switch (key)
                {
                    case "user_id":
                        int value = result.getInt(key);
                        model.setProperty(key, value);
                        break;

                    case "is_artist":
                        Boolean valueIsArtist = result.getBoolean(key);
                        model.setProperty(key, valueIsArtist);
                        break;

                    default:
                        String rawValue = result.get(key).toString();
                        model.setProperty(key, rawValue);
                        break;
                }
            }
            modelResult.setProperty("user", model);
        }
        else
        {
            JSONArray arrayError = object.getJSONArray("errors");
            String errMsg = "";
            for (int i = 0; i < arrayError.length(); i++)
                errMsg += arrayError.getString(i) + " \n";
            modelResult.setProperty("errors", errMsg);
        }

        return modelResult;
    }

    /**
     * Compares statusCode with equals(200), so it must be the Integer 200. A non-200 reply gives
     * status_code 0 with the status line as errors, and a server failure gives the joined errors
     * text.
     */
    public CommonModel getHistoryTokenList(String page) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_GET_TOKEN_USAGE);

        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        CommonModel resContent = HttpUtil.fetchString(url, token);
        if (resContent.getObject("statusCode").equals(200))
        {
            JSONObject object = new JSONObject(
                    resContent.getProperty("responseString"));
            int status = object.getInt("status_code");
            modelResult.setProperty("status_code", status);
            if (status == 1)
            {
                JSONArray arrayResultS = object.getJSONArray("results");
                // A Vector is built, and callers receive it typed only as a List.
                java.util.List<CommonModel> list = new Vector<CommonModel>();
                for (int i = 0; i < arrayResultS.length(); i++)
                {
                    CommonModel model = new CommonModel();
                    JSONObject row = arrayResultS.getJSONObject(i);
                    Iterator<?> iterator = row.keys();
                    while (iterator.hasNext())
                    {
                        String key = (String) iterator.next();
                        // id and token become ints and everything else a string. A JSON null id or
                        // token is stored as 0, because getInt would throw on null.
                        if (key.equals("id") || key.equals("token"))
                        {
                            if (row.isNull(key))
                            {
                                model.setProperty(key, 0);
                                continue;
                            }

                            int value = row.getInt(key);
                            model.setProperty(key, value);
                        }
                        else
                        {
                            String value = row.get(key).toString();
                            model.setProperty(key, value);
                        }

                    }
                    list.add(model);
                }
                modelResult.setProperty("result", list);
            }
            else
            {
                JSONArray arrayError = object.getJSONArray("errors");
                String errMsg = "";
                for (int i = 0; i < arrayError.length(); i++)
                    errMsg += arrayError.getString(i) + " \n";
                modelResult.setProperty("errors", errMsg);
            }
        }
        else
        {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors",
                    resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * On HTTP 200, copies status_code and token_balance as ints. A missing token_balance makes
     * getInt throw, and the exception reaches the caller.
     */
    public CommonModel getTokenBalance() throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_TOKEN_BALANCE);

        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        CommonModel resContent = HttpUtil.fetchString(url, token);

        if (resContent.getObject("statusCode").equals(200))
        {
            JSONObject object = new JSONObject(
                    resContent.getProperty("responseString"));
            modelResult.setProperty("status_code", object.getInt("status_code"));
            modelResult.setProperty("token_balance",
                    object.getInt("token_balance"));
        }
        else
        {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors",
                    resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Returns channels as a list under "result", with channel_id as an int and all other fields as
     * strings.
     */
    public CommonModel getPaymentChannels() throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_PAYMENT_CHANNELS);

        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        CommonModel resContent = HttpUtil.fetchString(url, token);

        if (resContent.getObject("statusCode").equals(200))
        {
            JSONObject object = new JSONObject(
                    resContent.getProperty("responseString"));
            modelResult.setProperty("status_code", object.getInt("status_code"));

            // A failure reply carries errors instead of results.
            if (object.getInt("status_code") != 1)
            {
                modelResult.setProperty("errors", object.optString("errors"));
                return modelResult;
            }
            JSONArray arrayResultS = object.getJSONArray("results");
            java.util.List<CommonModel> list = new Vector<CommonModel>();
            for (int i = 0; i < arrayResultS.length(); i++)
            {
                CommonModel model = new CommonModel();
                JSONObject row = arrayResultS.getJSONObject(i);
                Iterator<?> iterator = row.keys();
                while (iterator.hasNext())
                {
                    String key = (String) iterator.next();
                    if (key.equals("channel_id"))
                    {
                        int value = row.getInt(key);
                        model.setProperty(key, value);
                    }
                    else
                    {
                        String value = row.get(key).toString();
                        model.setProperty(key, value);
                    }

                }
                list.add(model);
            }
            modelResult.setProperty("result", list);
        }
        else
        {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors",
                    resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * The channel id is appended as a path segment, so channel 3 requests the payment-channels URL
     * followed by "/3".
     */
    public CommonModel getPaymentPrice(int channelId) throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_PAYMENT_CHANNELS) + "/"
                + channelId;

        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        CommonModel resContent = HttpUtil.fetchString(url, token);

        if (resContent.getObject("statusCode").equals(200))
        {
            JSONObject object = new JSONObject(
                    resContent.getProperty("responseString"));
            modelResult.setProperty("status_code", object.getInt("status_code"));
            // A failure reply carries errors instead of a result.
            if (object.getInt("status_code") != 1)
            {
                modelResult.setProperty("errors", object.optString("errors"));
                return modelResult;
            }

            // Prices sit one level down, under result.prices. id and token become ints, price a
            // Double, and the rest strings.
            JSONObject objResultS = object.getJSONObject("result");
            JSONArray arrayPrices = objResultS.getJSONArray("prices");
            java.util.List<CommonModel> list = new Vector<CommonModel>();
            for (int i = 0; i < arrayPrices.length(); i++)
            {
                CommonModel model = new CommonModel();
                JSONObject row = arrayPrices.getJSONObject(i);
                Iterator<?> iterator = row.keys();
                while (iterator.hasNext())
                {
                    String key = (String) iterator.next();
                    if (key.equals("id") || key.equals("token"))
                    {
                        int value = row.getInt(key);
                        model.setProperty(key, value);
                    }
                    else
                    {
                        if (key.equals("price"))
                        {
                            // Read as a double, so a whole price such as 5 is a Double too.
                            Double value = row.getDouble(key);
                            model.setProperty(key, value);
                        }
                        else
                        {
                            String value = row.get(key).toString();
                            model.setProperty(key, value);
                        }
                    }

                }
                list.add(model);
            }
            modelResult.setProperty("result", list);
        }
        else
        {
            modelResult.setProperty("status_code", 0);
            modelResult.setProperty("errors",
                    resContent.getProperty("statusLine"));
        }
        return modelResult;
    }

    /**
     * Posts param with the saved token and returns only status_code; the reply's other fields are
     * not copied.
     */
    public CommonModel postGooglePaymentToServer(CommonModel param)
            throws Exception
    {
        CommonModel modelResult = new CommonModel();
        String url = activity.getString(R.string.HOME_URL)
                + activity.getString(R.string.URL_PAYMENT_GOOGLE);
        String token = SettingUtil.getInstance(activity).getProperty(
                "token");

        content = HttpUtil.postData(url, param, token);
        JSONObject object = new JSONObject(content);
        int status = object.getInt("status_code");
        modelResult.setProperty("status_code", status);

        return modelResult;
    }

}
