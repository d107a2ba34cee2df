/*
 * Built from the user JSON that account creation returns.
 */
package com.caldatia;

import org.json.JSONObject;

public class FPUser {
    public FPUser(JSONObject user) {
        user.optInt("id");
        user.optString("email");
    }
}
