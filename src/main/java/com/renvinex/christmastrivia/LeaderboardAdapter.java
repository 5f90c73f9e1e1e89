/*
 * Binds leaderboard rows, each a list of strings, into RecyclerView items that show rank, avatar,
 * name and four score columns. Row 0 is a header: its name column holds the title, and its rank
 * and avatar are cleared. Every other row shows its own index as the rank and resolves its avatar
 * id to a drawable through AvatarSprite and AppUtils. On each bind, the column for the tab
 * selected in the hosting Leaderboard activity is drawn in the theme accent color, and the others
 * use the text color.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {
	  	 private ArrayList<ArrayList<String>> rows;
	  	 private Context context;
	     private int accentColor;
	     private int textColor;

	     public LeaderboardAdapter(ArrayList<ArrayList<String>> _rows,Context _context) {
	             try {
	            	 this.rows = _rows;
	            	 this.context = _context;
		             // The context must be an Activity for the theme lookup; if the cast or lookup
		             // throws, both colors stay 0.
		             Activity rootActivity = (Activity)this.context;
		             accentColor = ThemeUtils.resolveThemeAttr(rootActivity, R.attr.myaccentcolor);
		             textColor = ThemeUtils.resolveThemeAttr(rootActivity, R.attr.textcolor);
	             }
	             catch (Exception ex) {
	            	 ;
	             }
	       //end const
	       }
	  
	    @Override
	    public int getItemCount() {
	        int result = 0;
	        try {
	        	if (rows != null) {
	        		result = rows.size();
	        	}
	        }
	        catch (Exception ex) {
	        	result = 0;
	        }
	         return result;
	     }
 
	     @Override
	     public LeaderboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	         View itemView = null;
	         LeaderboardViewHolder pvh = null;
	         
	         try {
		            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.leaderboarditem, viewGroup, false);
		            pvh = new LeaderboardViewHolder(itemView);
	         }
	         catch (Exception ef) {  
	        	 // A failed inflation returns null to RecyclerView instead of a holder.
	        	 pvh = null;
	         }
	         return pvh;
	         //create view
	     }
	  
	    /**
	     * Resets all four score columns to the normal text color, then colors the selected tab's
	     * column; a tab outside 0 to 3 leaves tabView null and throws into the catch, so no
	     * column is highlighted.
	     */
	    public void highlightTab(int tab,LeaderboardViewHolder pvh) {
	    	try {
	        	pvh.pointsView.setTextColor(textColor);
	        	pvh.totalView.setTextColor(textColor);
	        	pvh.ratioView.setTextColor(textColor);
	        	pvh.timeView.setTextColor(textColor);
	    		//highlight correct
	    		TextView tabView = null;
	    		switch(tab) {
	    			case 0:
	    				tabView = pvh.pointsView;
	    				break;
	    			case 1:
	    				tabView = pvh.totalView;
	    				break;
	    			case 2:
	    				tabView = pvh.ratioView;
	    				break;
	    			case 3:
	    				tabView = pvh.timeView;
	    				break;
	    			default:
	    				;
	    				break;
	    		}
	    		tabView.setTextColor(accentColor);
	    	}
	    	catch (Exception ex) {   	
	    	}
	    }
	     
	    @Override
	    public void onBindViewHolder(LeaderboardViewHolder viewHolder, int i) {
	    	ArrayList<String> pdata;
	    	int tabposition = 0;
	    	String avatarText = "";
	    	int avatarid = 0;
	    	String avatarspriteid = "";
	    	String avatarname = "";
	    	int resid = 0;
	    	String postfix = "";
	    	
	    	try {
	    		pdata = rows.get(i);
	    		// The context must be a Leaderboard, or the cast throws and the whole row stays
	    		// unbound or keeps the values of its previous use.
	    		tabposition = ((Leaderboard)context).getSelectedTab();
	    		
	      		if (i == 0) {
	    			//headers
	    			postfix = "";
	    			viewHolder.nameView.setText(pdata.get(0));
	    			viewHolder.rankView.setText("");
	    			viewHolder.avatarView.setImageResource(0);
	    		}
	    		else {
	    			// Only data rows get the percent sign on the ratio column; the header keeps
	    			// its label as given.
	    			postfix = "%";
	    			avatarid = 0;
	    			avatarText = pdata.get(1);
	    			try {
	    				// A non-numeric avatar id falls back to avatar 0 instead of skipping the
	    				// row.
	    				avatarid = Integer.parseInt(avatarText);
	    			}
	    			catch (Exception exx) {
	    				avatarid = 0;
	    			}
	    			
	    			//need to convert to a name
	    			avatarspriteid = AvatarSprite.idleResourceName(avatarid);
	    			// The context must also be an AppCompatActivity here; an unknown resource id
	    			// fails only the inner try, so the name and scores still bind.
	    			resid = AppUtils.getResourceId((androidx.appcompat.app.AppCompatActivity)context,"drawable",avatarspriteid);
	    			try {
	    				viewHolder.avatarView.setImageResource(resid);
	    			}
	    			catch (Exception ex) {
	    			}

	    			
	    			avatarname = pdata.get(0);
	    			avatarname = AppUtils.stripHtml(avatarname);
	    			viewHolder.nameView.setText(avatarname);
	    			// Since row 0 is the header, the list position is itself the 1-based rank.
	    			viewHolder.rankView.setText(String.valueOf(i));
	    			
	    			
	    		}
	    		
	    		// Columns are read by fixed index: 0 name, 1 avatar id, 2 total points, 3 game
	    		// points, 4 ratio and 5 time; a shorter row throws, and the catch leaves the rest
	    		// unbound.
	    		String gamepoints = pdata.get(3);
				String totalpoints = pdata.get(2);
				String timegame = pdata.get(5);
	    		String ratiopoints = pdata.get(4);
	    		ratiopoints += postfix;
	    		viewHolder.pointsView.setText(gamepoints);
	    		viewHolder.totalView.setText(totalpoints);
	    		viewHolder.timeView.setText(timegame);
	    		viewHolder.ratioView.setText(ratiopoints);
	    		//set the selected tab's column to accent color
	    		this.highlightTab(tabposition,viewHolder);
	    	}
	    	catch (Exception ef) {
	    		;
	    	}
	    }
	    
	  
	    	/**
	    	 * Looks up each column view once when the holder is created, so binds only set text,
	    	 * color and image.
	    	 */
	    	public class LeaderboardViewHolder extends RecyclerView.ViewHolder {
		        protected TextView rankView;
		        protected TextView pointsView;
		        protected TextView nameView;
		        protected TextView timeView;
		        protected TextView ratioView;
		        protected TextView totalView;
		        protected ImageView avatarView;

		        public LeaderboardViewHolder(View itemView) {
		        	super(itemView);
		        	try {
		               rankView = (TextView) itemView.findViewById(R.id.rank);
		               pointsView = (TextView) itemView.findViewById(R.id.gamepoints);
		               nameView = (TextView) itemView.findViewById(R.id.name);
			           timeView = (TextView) itemView.findViewById(R.id.timegame);
			           ratioView = (TextView) itemView.findViewById(R.id.ratio);
			           totalView = (TextView) itemView.findViewById(R.id.totalpoints);
			           avatarView = (ImageView) itemView.findViewById(R.id.avatar);
		        	}
		        	catch (Exception ex) {
		        	}
		        }
		    }	    	
	    	
			
}
