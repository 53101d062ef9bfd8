/*
 * Persists one flag, whether tutorial part 1 has been displayed, in a private SharedPreferences
 * file opened by name on each load and save.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;

public class TutorialStateRepoImpl implements TutorialStateRepo {

	private static final String SHARED_PREFERENCES = "com.norrolio.gameconsole.guided_tour";
	
	private static final String TUTORIAL_PART1_DISPLAYED = "tutorial_part1_displayed";

	private Context mContext;
	
	@Inject
	public TutorialStateRepoImpl(Context context) {
		mContext = context;
	}
	
	@Override
	public TutorialState load() {
		TutorialState res = new TutorialState();
		// Mode 0 is MODE_PRIVATE. If the key is absent, it reads as false, so the tutorial counts
		// as not yet displayed.
		final SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES, 0);
		res.setTutorialPart1Displayed(settings.getBoolean(TUTORIAL_PART1_DISPLAYED, false));
		if (L.isEnabled())
			L.d("tutorial repo loaded part 1 displayed? %b", res.wasTutorialPart1Displayed());
		return res;
	}

	@Override
	public void save(TutorialState state) {
        final SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TUTORIAL_PART1_DISPLAYED, state.wasTutorialPart1Displayed());
        // commit writes to storage synchronously before returning.
        editor.commit();
	}

}
