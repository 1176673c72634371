// Stand-in for the VK SDK 1.x API request (see com.vk.sdk.VKSdk): users.get, friends.get and
// messages.send are answered from the signed-in user that the login screen handed back, never
// from the network.
package com.vk.sdk.api;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    private static int sentMessages;

    public final String methodName;
    public final VKParameters methodParameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.methodParameters = parameters == null ? new VKParameters() : parameters;
    }

    public enum VKProgressType { Download, Upload }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    /**
     * The listener is called on the caller's thread before this returns, unlike the VK SDK, which
     * runs the request in the background and answers later.
     */
    public void executeWithListener(VKRequestListener listener) {
        VKAccessToken token = VKAccessToken.currentToken();
        if (token == null || token.isExpired()) {
            listener.onError(new VKError(VKError.AUTH_FAILED, "User authorization failed"));
            return;
        }
        Object answer;
        try {
            answer = answer(token);
        } catch (JSONException e) {
            answer = new VKError(VKError.BAD_PARAMETER, e.toString());
        }
        if (answer instanceof VKError) {
            listener.onError((VKError) answer);
            return;
        }
        try {
            listener.onComplete(new VKResponse(new JSONObject().put("response", answer)));
        } catch (JSONException e) {
            listener.onError(new VKError(VKError.BAD_PARAMETER, e.toString()));
        }
    }

    private Object answer(VKAccessToken token) throws JSONException {
        JSONObject user = new JSONObject(token.user == null ? "{}" : token.user);
        JSONArray friends = new JSONArray(token.friends == null ? "[]" : token.friends);
        Object fields = methodParameters.get("fields");
        switch (methodName) {
            case "users.get":
                return new JSONArray().put(pick(user, token.userId, fields));
            case "friends.get":
                JSONArray items = new JSONArray();
                for (int i = 0; i < friends.length(); i++) {
                    items.put(pick(friends.getJSONObject(i), friends.getJSONObject(i).get("id"), fields));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            case "messages.send":
                Object to = methodParameters.containsKey("user_id") ? methodParameters.get("user_id") : methodParameters.get("peer_id");
                Object text = methodParameters.get("message");
                if ((text == null || String.valueOf(text).isEmpty()) && methodParameters.get("attachment") == null) {
                    return new VKError(VKError.BAD_PARAMETER, "message is empty");
                }
                for (int i = 0; i < friends.length(); i++) {
                    if (String.valueOf(friends.getJSONObject(i).get("id")).equals(String.valueOf(to))) {
                        // The message id is a per-process counter starting at 1, not an id the
                        // service assigns.
                        return ++sentMessages;
                    }
                }
                return new VKError(VKError.NO_PERMISSION, "Can't send messages to user " + to);
            default:
                return new VKError(VKError.BAD_PARAMETER, "Unknown method " + methodName);
        }
    }

    /** The id, the names and the asked fields that the source holds. */
    private static JSONObject pick(JSONObject from, Object id, Object fields) throws JSONException {
        JSONObject picked = new JSONObject().put("id", id);
        for (String name : ("first_name,last_name," + (fields == null ? "" : fields)).split(",")) {
            if (from.has(name)) {
                picked.put(name, from.get(name));
            }
        }
        return picked;
    }
}
