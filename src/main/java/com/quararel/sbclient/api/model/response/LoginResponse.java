package com.quararel.sbclient.api.model.response;

import com.quararel.sbclient.api.model.response.login.DataClass;

/**
 * One element of the JSON array that the login address answers.
 */
public class LoginResponse {
    private String status;
    private String message;
    private int user_enable;
    private DataClass data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getUser_enable() {
        return user_enable;
    }

    public DataClass getData() {
        return data;
    }
}
