/*
 * Binds rows of strings into RecyclerView items that show a player's rank, avatar, name, score, a
 * "+"-prefixed change value and a formatted time. onBindViewHolder reads each column by fixed
 * index, turns the avatar id into a drawable name through AvatarSprite, and finds its resource
 * through AppUtils. formatScore converts the integer time column into a whole part and two-digit
 * hundredths. Any failure while binding is swallowed, which leaves that row partly filled.
 */
package com.renvinex.christmastrivia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class LeadersAdapter extends RecyclerView.Adapter<LeadersAdapter.LeadersViewHolder> {
  	 private ArrayList<ArrayList<String>> rows;
  	 private Context context;

     public LeadersAdapter(ArrayList<ArrayList<String>> _rows,Context _context) {
             try {
            	 this.rows = _rows;
            	 this.context = _context;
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
     public LeadersViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
         View itemView = null;
         LeadersViewHolder pvh = null;
         
         try {
	            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.leadersitem, viewGroup, false);
	            pvh = new LeadersViewHolder(itemView);
         }
         catch (Exception ef) {  
        	 pvh = null;
         }
         return pvh;
         //create view
     }
  
     /**
      * Divides by 1000 and truncates the remainder to hundredths. For example, "12345" gives 12
      * and 34, which is "12.34", and "5050" gives 5 and 5, padded to "5.05". A non-integer string
      * returns "0".
      */
     protected String formatScore(String score) {
    	 String result = "0";
    	 int numscore = 0;
    	 int intpart = 0;
    	 int rempart = 0;
    	 try {
    		 numscore = Integer.parseInt(score);
    		 intpart = numscore / 1000;
    		 rempart = numscore % 1000;
    		 rempart = rempart / 10;
    		 result = String.valueOf(intpart);
    		 result += ".";
    		 // hundredths always take two digits
    		 if (rempart >= 0 && rempart < 10) {
    			 result += "0";
    		 }
    		 result += String.valueOf(rempart);
    	 }
    	 catch (Exception ex) {
    	 }
    	 return result;
     }
     
    @Override
    public void onBindViewHolder(LeadersViewHolder viewHolder, int i) {
    	ArrayList<String> base;
    	String username = "";
    	String avatarname = "";
    	String avatardrawable = "";
    	int avatarid = 0;
    	int resid = 0;
    	String confidence = "";
    	String currentgame = "";
    	String currenttime = "";
    	String currentscore = "";
    	String currentrank = "";
    	
    	
    	try {
    		base = rows.get(i);
    		/*
     		'avatarid': list[1],
     		'playername': list[2],
     		'score': list[3],
     		'confidence': list[4],
     		'totaltime': list[5],
     		'ranking': list[6]
    		 */
    		
    		avatarname = base.get(1);
    		// A non-numeric avatar id shows avatar 0.
    		try {
    			avatarid = Integer.parseInt(avatarname);
    		}
    		catch (Exception exx) {
    			avatarid = 0;
    		}
    		avatardrawable = AvatarSprite.idleResourceName(avatarid);
			// The context must be an AppCompatActivity for this cast to succeed.
			resid = AppUtils.getResourceId((androidx.appcompat.app.AppCompatActivity)context,"drawable",avatardrawable);
			// A missing drawable fails only this inner try, so the text columns below still bind.
			try {
				viewHolder.avatarView.setImageResource(resid);
			}
			catch (Exception ex) {
			}
			username = base.get(2);
    		currentgame = base.get(3);
    		// The change column always shows a leading plus, even when the stored value is 0.
    		confidence = "+";
    		confidence += base.get(4);
    		currenttime = base.get(5);
    		// Column 5 is shown through formatScore, so a raw "61230" displays as "61.23".
    		currenttime = this.formatScore(currenttime);
    		currentrank = base.get(6);

    		viewHolder.nameView.setText(username);
    		viewHolder.rankView.setText(currentrank);
    		viewHolder.changeView.setText(confidence);
    		viewHolder.scoreView.setText(currentgame);
    		viewHolder.timeView.setText(currenttime);
    		

    	}
    	catch (Exception ef) {
    		;
    	}
    }
    
  
    	/**
    	 * Looks up each column view once when the holder is created, so binds only set text and
    	 * images.
    	 */
    	public class LeadersViewHolder extends RecyclerView.ViewHolder {
	        protected TextView rankView;
	        protected TextView scoreView;
	        protected TextView nameView;
	        protected TextView timeView;
	        protected TextView changeView;
	        protected ImageView avatarView;

	        public LeadersViewHolder(View itemView) {
	        	super(itemView);
	        	try {
	               rankView = (TextView) itemView.findViewById(R.id.rank);
	               scoreView = (TextView) itemView.findViewById(R.id.score);
	               nameView = (TextView) itemView.findViewById(R.id.name);
		           timeView = (TextView) itemView.findViewById(R.id.time);
		           changeView = (TextView) itemView.findViewById(R.id.change);
		           avatarView = (ImageView) itemView.findViewById(R.id.avatar);
	        	}
	        	catch (Exception ex) {
	        	}
	        }
	    }	    	
    	
		
}
