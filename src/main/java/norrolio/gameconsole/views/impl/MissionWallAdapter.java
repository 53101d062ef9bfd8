/*
 * List adapter for the mission wall. setMissions replaces its entries, and getView inflates or
 * reuses a row, keeps a view holder in the row's tag, and binds the entry, the current coin bonus
 * and an icon provider from the optional factory. Row ids are the missions' IDs and are declared
 * stable. The setters do not notify the list, so callers call refresh to redraw.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.ImageCache;

public class MissionWallAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	/**
	 * Filled in place by setMissions. addAll copies the entries, so later changes to the caller's
	 * collection do not show here.
	 */
	private List<AbstractMissionWallController.MissionWallEntry> mMissionsList = new ArrayList<AbstractMissionWallController.MissionWallEntry>();
	private Context mContext;
	private int mBonus;
	private MissionIconProviderFactory mMissionIconProviderFactory;
	
	public MissionWallAdapter(Context context) {
		
		this.mContext = context;
		// The context must be an Activity, or this cast throws ClassCastException.
		mInflater = ((Activity)this.mContext).getLayoutInflater(); 
	}
	
	public int getCount() {
		return mMissionsList == null ? 0 : mMissionsList.size();
	}

	public Object getItem(int position) {
		// An empty list yields null instead of indexing; a position outside a non-empty list still
		// throws from get.
		if(mMissionsList == null || mMissionsList.size() == 0) {
			return null;
		}
		
		return mMissionsList.get(position);
	}

	public long getItemId(int position) {
		if(mMissionsList == null || mMissionsList.size() == 0) {
			return 0;
		}
		
		// The mission's ID serves as the row id, matching the promise made by hasStableIds.
		return mMissionsList.get(position).getMission().getID();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(mMissionsList == null) {
			return convertView;
		}
		
		MissionWallItemViewHolder holder;
		// A fresh row gets a new holder stored as its tag. A recycled row's tag is assumed to hold
		// that same holder type.
		if (convertView == null) { 
			convertView = mInflater.inflate(R.layout.mw_custom_row_view, null);
	        holder = new MissionWallItemViewHolder(mContext, convertView);
	        convertView.setTag(holder);
		}else{
			holder = (MissionWallItemViewHolder)convertView.getTag();
		}
			
		AbstractMissionWallController.MissionWallEntry entry = mMissionsList.get(position);
		// Without a factory, the holder receives a null icon provider.
		holder.setMissionWallEntry(entry, 
				mBonus,
				mMissionIconProviderFactory != null ? mMissionIconProviderFactory.getMissionIconProvider(entry.getMission()) : null);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
    
	public void refresh()
	{
		this.notifyDataSetChanged();
	}

	/**
	 * Applies only to rows bound after this call; call refresh to rebind the visible rows.
	 */
	public void setCoinsBonus(int bonus) 
	{
		mBonus = bonus;
		
	}
	
	public void setMissionIconProviderFactory(MissionIconProviderFactory factory)
	{
		mMissionIconProviderFactory = factory;
	}
	
	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions) {
		// missions must be non-null, since its size is read here before the copy.
		Ln.d("adapter: got #%d missions",missions.size());
		mMissionsList.clear();
    	mMissionsList.addAll(missions);
	}
	
	/**
	 * Gives each row an image data provider for its mission's icon. getView asks for one on every
	 * bind.
	 */
	public interface MissionIconProviderFactory
	{
		ImageCache.ImageDataProvider getMissionIconProvider(Mission mission); 
	}
}
