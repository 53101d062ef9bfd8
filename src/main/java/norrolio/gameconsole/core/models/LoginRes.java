/*
 * Carries a login result; Gson fills Token and UserId from the JSON keys Token and UserID, using
 * the no-argument constructor.
 */
package norrolio.gameconsole.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * GSON wrapper for login result
 */
public class LoginRes {

    @SerializedName("Token")
    public String Token;

    @SerializedName("UserID")
    public long UserId;

    public LoginRes(){
    }

    public LoginRes(long userId, String token){
        UserId = userId;
        Token = token;
    }
}
