/*
 * Keeps social network account data for the app: a user id and a score held in a FilePref store.
 * It also has static helpers that turn a saved profile JSON into a string map and a birthday
 * string into an age or into UTC milliseconds. The constructor loads the cached values and fills
 * three permission lists, and setMyScore persists a score before caching it. Profile lookups read
 * the preferences directly, so the static getProfileInfo works with only a context and no
 * instance.
 */
package norrolio.gameconsole.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSocialNetwork {

    public static final String POST_PARAM_MESSAGE = "message";
    public static final String POST_PARAM_URL = "link";
    public static final String POST_PARAM_URL_TEXT = "name";
    public static final String POST_PARAM_IMAGE_URL = "picture";

    public static final int INVALID_ACCESS_TOKEN_ERROR_CODE = 190;
    private static final String PUBLISH_ACTIONS = "publish_actions";

    private static final String PUBLISH_STREAM_PERMISSION = "publish_stream";

	@SuppressWarnings("unused")
	private final String TAG = FacebookSocialNetwork.class.getSimpleName();

    /**
     * Name of the FilePref store; the version, profile JSON, user id and score keys below are
     * entries inside it.
     */
    private static final String PREF = "norrolio.common.social.FacebookSocialNetwork.Dalrodex";
    private static final String PREF_IMPL_VERSION = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.Version";
    private static final String PREF_PROFILE_INFO_JSON = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.ProfileInfoJson";
    private static final String USER_ID_PREF = "norrolio.common.social.FacebookSocialNetwork.Dalrodex.UserId";
    private static final String PREF_SHOULD_SUBMIT_MY_SCORE = "should.submit.myscore";
    private static final String MY_SCORE_PREF = "my.score";
    private static final int VERSION = 2;

    public static final String PROFILE_INFO_NA = "NA";

    public static final String PROFILE_AGE = "age";
    public static final String PROFILE_BIRTHDAY = "birthday";
    public static final String PROFILE_GENDER = "gender";
    public static final String PROFILE_LANGUAGE = "language";
    public static final String PROFILE_LOCATION = "location";
    public static final String PROFILE_LOCALE = "locale";
    public static final String PROFILE_TIMEZONE = "timezone";
    public static final String PROFILE_EMAIL = "email";
    public static final String PROFILE_FNAME = "fName";
    public static final String PROFILE_LNAME = "lName";
    public static final String PROFILE_USERID = "userId";

    /**
     * Filled once by addRequirePermissions from the constructor; the list references are final but
     * their contents are not.
     */
    private final List<String> mReadPermissions = new ArrayList<String>();
    private final List<String> mPublishStreamPermissions = new ArrayList<String>();
    private final List<String> mPublishActionsPermissions = new ArrayList<String>();

 	private Activity mOwnerActivity;
	private SocialNetworkAsyncResponseListener mDialogListener;
	private String mDialogAction = null;
	private Bundle mDialogParams = null;
    private long mLastTimePerformMeRequest;
	private boolean mIsLoggedIn = false;
	private boolean mIsAuthorizedToPublish = false;
	private Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();

    private final FilePref mPref;
    private final Context mContext;
    /**
     * -1 means no score was stored; the constructor reloads the field from the store.
     */
    private int mMyScore = -1;
    private String mMyUserId;

    @Inject
    public FacebookSocialNetwork(Context context) {

        mContext = context;
        mPref = new FilePref(mContext, PREF);

        // getInt returns -1 for a missing key, so VERSION is written only on first run and an
        // already stored version is never replaced.
        if(mPref.getInt(PREF_IMPL_VERSION, -1) == -1){ // if does not exist
            mPref.edit().putInt(PREF_IMPL_VERSION, VERSION).commit();
        }

        // Cached copies of the stored id and score; a missing id stays null.
        mMyUserId = mPref.getString(USER_ID_PREF, null);
        mMyScore = mPref.getInt(MY_SCORE_PREF, -1);

        addRequirePermissions();
    }

	/**
	 * Appends to the lists rather than resetting them, so a second call would leave duplicate
	 * entries; the constructor calls it once.
	 */
	private void addRequirePermissions() {
        mPublishStreamPermissions.add(PUBLISH_STREAM_PERMISSION);
        mPublishActionsPermissions.add(PUBLISH_ACTIONS);

		mReadPermissions.add("user_likes");
		mReadPermissions.add("user_birthday");
		mReadPermissions.add("user_location");
		mReadPermissions.add("read_friendlists");
		mReadPermissions.add("email");
	}

	public String getAppId(){
        return null;
    }

	/**
	 * Keeps the activity reference; the saved-state bundle is not read.
	 */
	public void onCreate(Bundle savedInstanceState, Activity activity){
        mOwnerActivity = activity;
    }

	public void onResume(){
    }

	public void onStart(){
    }

	public void onStop(){
    }

	public void onPause(){
    }

	public void onSaveInstanceState(Bundle outState){
    }

	public void onDestroy(){
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the activity result unchanged to the logger aspect singleton.
		AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Check if a session is logged in
	 * @return true if a session is logged in false otherwise
	 */
	public boolean isLoggedIn(){
        return mIsLoggedIn;
    }

	/**
	 * Check if a session is logged in and allowed to publish to wall
	 * @return true if a session is logged in and allowed to publish, false otherwise
	 */
	public boolean isAuthorizedToPublish(){
        return mIsAuthorizedToPublish;
    }

	public void login(SocialNetworkAsyncResponseListener listener, boolean publishPermissions){

	}

	private void showDialogFullScreenDialog(String action,
											Bundle params,
											SocialNetworkAsyncResponseListener listener){
        // Delegates with a null request id.
        showDialogFullScreenDialogForRequest(action, params, listener, null);
	}

	private void showDialogFullScreenDialogForRequest(String action,
													  Bundle params,
													  SocialNetworkAsyncResponseListener listener,
													  String rid){
	}

    private void performMeRequest(final SocialNetworkAsyncResponseListener listener){
    }

	/**
	 * Stores the given score
	 * @param score
	 */
	void setMyScore(int score) {
		// We override existing score
		mPref.edit().putInt(MY_SCORE_PREF, score).commit();
		// The score is committed to the store first and then cached for getMyScore.
		mMyScore = score;
	}

	/**
	 * @return the stored score, or -1 if none was stored
	 */
	public int getMyScore() {
		return mMyScore;
	}

	public String getUserId() { return mMyUserId; }
	
	/**
	 * Extracts profile data from the previously saved 'me' json object.
	 * Every value that is missing is reported as PROFILE_INFO_NA.
	 * @param context the context
     * @return a map with the information
	 */
	public static HashMap<String, String> getProfileInfo(Context context){
		// All eleven keys are put at the end, so the map always contains each of them. Any value
		// that is not found keeps "NA", the same text as PROFILE_INFO_NA.
		HashMap<String, String> info = new HashMap<String, String>();
		String gender = "NA";
		String age = "NA";
		String birthday = "NA";
		String language = "NA";
		String location = "NA";
		String locale = "NA";
		String timezone = "NA";
		String email = "NA";
		String fName = "NA";
		String lName = "NA";
        String userId = "NA";

		FilePref pref = new FilePref(context, PREF);
		// Reads the store through a new FilePref, so only a context is needed; with no saved JSON
		// every field stays NA.
		String meJson = pref.getString(PREF_PROFILE_INFO_JSON, null);
		if(meJson != null){
			if (Ln.isDebugEnabled()) {
				Ln.d("Profile json is: %s", meJson);
			}

			try {
				JSONObject json = new JSONObject(meJson);
				if(json.has(PROFILE_GENDER)){
					gender = json.getString(PROFILE_GENDER);
				}
				if(json.has(PROFILE_BIRTHDAY)) {
					String bd = json.getString(PROFILE_BIRTHDAY);
					// getAge returns 0 both on a parse failure and for a real age of zero, so
					// either case leaves age as NA. Likewise, a birthday that parses to exactly
					// the epoch instant leaves birthday as NA.
					int ageInt = getAge(bd); // convert date of birth to age
					if(ageInt != 0){
						age = String.valueOf(ageInt);
					}
					long birthdayInMillis = parseBirthday(bd);
					if (birthdayInMillis != 0) {
						birthday = String.valueOf(birthdayInMillis);
					}
				}
				// Only the name of the first language entry is used; an empty array or an entry
				// without a name leaves NA.
				if(json.has("languages")) {
					JSONArray langs = json.getJSONArray("languages");
					if(langs.length() > 0){
						// let's take first entry (not exactly what I wanna do)
						JSONObject langObj = langs.getJSONObject(0);
						if(langObj.has("name")) {
							language = langObj.getString("name");
						}
					}
				}

				if(json.has(PROFILE_LOCATION)){
					location = json.getString(PROFILE_LOCATION);
				} else {
					location = "NA";
				}

				if(json.has("locale")){
					locale = json.getString("locale");
				}

				if(json.has("timezone")){
					timezone = json.getString("timezone");
				}

				if(json.has("email")){
					email = json.getString("email");
				}

				if(json.has("first_name")){
					fName = json.getString("first_name");
				}

				if(json.has("last_name")){
					lName = json.getString("last_name");
				}

				if(json.has("id")){
					userId = json.getString("id");
				}

			} catch (JSONException e) {
				// A JSON error stops parsing but keeps the fields already read, and the fields
				// after it stay NA.
				Ln.e("failed parsing meJson!", e);
			}
		}

		info.put(PROFILE_AGE, age);
		info.put(PROFILE_BIRTHDAY, birthday);
		info.put(PROFILE_GENDER, gender);
		info.put(PROFILE_LANGUAGE, language);
		info.put(PROFILE_LOCALE, locale);
		info.put(PROFILE_LOCATION, location);
		info.put(PROFILE_TIMEZONE, timezone);
		info.put(PROFILE_EMAIL, email);
		info.put(PROFILE_FNAME, fName);
		info.put(PROFILE_LNAME, lName);
        info.put(PROFILE_USERID, userId);

		return info;
	}

    /**
     * Parses with the MM/dd/yy pattern in UTC and returns milliseconds since the epoch, or 0 when
     * parsing fails. SimpleDateFormat takes a year of other than two digits literally, so a
     * four-digit year is kept as given, while a two-digit year is placed in a window around the
     * current date.
     */
    private static long parseBirthday(String birthday) {
        long birthdayInMillis = 0;
        try{
            SimpleDateFormat birthdayDateFormat = new SimpleDateFormat("MM/dd/yy");
            birthdayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = birthdayDateFormat.parse(birthday);
            birthdayInMillis = date.getTime();
        }catch(ParseException pe) {
            birthdayInMillis = 0;
        }
        return birthdayInMillis;
    }

	/**
	 * compute age based on date of birth
	 * @param str - date of birth
	 * @return age as integer (Java @#$%@#$%) 
	 */
	public static int getAge(String str){
        
	    // Unlike parseBirthday, this format uses the default time zone.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	    
	    int age = 0;
	    
	    try {
			Date dateOfBirth = dateFormat.parse(str);
		
			GregorianCalendar today = new GregorianCalendar();
			GregorianCalendar birthday = new GregorianCalendar();
			GregorianCalendar age1 = new GregorianCalendar();

			birthday.setTime(dateOfBirth);
			age1.setTime(dateOfBirth);
			// age1 is the birthday moved into the current year and is used to tell whether this
			// year's birthday has passed yet.
			age1.set(GregorianCalendar.YEAR, today.get(GregorianCalendar.YEAR));
									
			
			age = today.get(GregorianCalendar.YEAR) - birthday.get(GregorianCalendar.YEAR);
			
			// Before this year's birthday the plain year difference is one too high. For example,
			// someone born in June of year Y and checked in March of year Y+30 gets 30 - 1 = 29.
			if( today.getTimeInMillis() < age1.getTimeInMillis() )
				  age--; 
	    }catch (ParseException e) {
	    	// A string that does not match the pattern yields 0.
	    	return age;
		}
	    
	    return age;
	}
	
	public void submitScore(final int score, final boolean publishPermissions){

	}

	/**
	 * Resubmits only when the stored flag is set, which defaults to false. It uses the cached
	 * score, which is -1 if none was stored, and passes the argument on as the publish permission
	 * choice.
	 */
	public void submitPendingScoreIfNeeded(boolean isAuthorizedToPublish) {
		if (mPref.getBoolean(PREF_SHOULD_SUBMIT_MY_SCORE, false)) {
			submitScore(mMyScore, isAuthorizedToPublish);
		}
	}

	public void post(HashMap<String, String> params
			, SocialNetworkAsyncResponseListener listener, boolean publishPermission){
    }

	public JSONObject graphApiGetFieldsRequest(String requestId){
	    return null;
	}
    
	public JSONObject graphApiGetAppRequestData(String requestId)
    {
        return null;
    }

	public void sendRequest(String rid, String requestId, HashMap<String, String> params){

	}

	public boolean deleteAppRequest(String requestId){
		return true;
	}

    public HashMap<String, String> getProfileInfo(){
        // Gives the same result as the static method, using the context given to the constructor.
        return getProfileInfo(mContext);
    }
    
}
