/*
 * Builds a result card from the rankbox layout, adds it to a parent RelativeLayout and springs its
 * inner box to the horizontal center. buildBox runs the steps in order: inflate, set the player's
 * idle avatar image, write the message, attach, animate, then play a laugh. The message comes from
 * showSimpleMessage when there is at most one player and from showMessage otherwise, each picking
 * a random phrase from a group chosen by the numbers passed in.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * Result popup shown after a trivia round with the player's rank.
 */
class RankBox  extends LinearLayout{

    protected Context context;
    protected RelativeLayout box;
    protected RelativeLayout parent;
    /**
     * The child that animateIn moves; centering uses baseWidth scaled by density as its width, not
     * its measured width.
     */
    protected LinearLayout innerBox;
    //original width at baseline resolution
    protected double baseWidth=260;

    //Builds the UI
    public RankBox(Context context_, RelativeLayout parent_,int rank, int totalPlayers,int scorePercent) {
        super(context_);
        try{
            context=context_;
            parent=parent_;
            buildBox(rank,totalPlayers,scorePercent);
        } catch (Exception e){

        }
    }

    //compressed message used when secondary details are not needed
    protected void showSimpleMessage(int rank_) {
        try{

            String message;
            int innerId = 0;
            int outerId = 0;
            // The argument is grouped by rankGroup: 9 gives group 1 and a first phrase, 6 gives
            // group 3, and 3 gives group 4, with a third phrase on the first line and a keep-going
            // phrase below it.
            int rankGroup = rankGroup(rank_);

            switch(rankGroup){
                case 1:
                    outerId = pickFirstPhrase();
                    break;
                case 2:
                    outerId = pickSecondPhrase();
                    break;
                case 3:
                    outerId = pickThirdPhrase();
                    break;
                case 4:
                    //more modest message
                    outerId = pickKeepPhrase();
                    innerId = pickThirdPhrase();
                    break;
            }

            message = context.getResources().getString(outerId)+"!";

            //only the lowest group gets a second line
            if(innerId> 0){
                message=context.getResources().getString(innerId)+"\n"+message;
            }

            TextView textItem=(TextView)box.findViewById(R.id.textitem);
            // The whole message, both lines, is upper-cased here, unlike showMessage where only
            // the middle phrase is.
            textItem.setText(message.toUpperCase());
        } catch (Exception e){

        }
    }

    //different messages for the different ranks
    protected void showMessage(int rank_, int totalplayers_, int scorePercent_) {
        try{

            int msgstyle;

            msgstyle = chooseKind(rank_,totalplayers_,scorePercent_);

            //choose middle messages
            int middleid = 0;
            switch(msgstyle){
                case 1:
                    middleid = pickFirstPhrase();
                    break;
                case 2:
                    middleid = pickSecondPhrase();
                    break;
                case 3:
                    middleid = pickThirdPhrase();
                    break;
                case 4:
                    middleid = pickKeepPhrase();
                    break;
            }



            //chosen by rank
            int topid=rankStringId(rank_);

            // Two lines: the rank word as stored, then the upper-cased phrase with "!"; rank 2
            // gives the second-place string over a phrase from the group chooseKind picked.
            String message=context.getResources().getString(topid)+"\n"+context.getResources().getString(middleid).toUpperCase()+"!";
            TextView textItem=(TextView)box.findViewById(R.id.textitem);
            textItem.setText(message);
        } catch (Exception e){

        }
    }

    //1 is the best group, 4 the lowest
    protected int rankGroup(int rank_) {
        // Thresholds run from the top: above 8 is group 1, exactly 8 is group 2, 6 or 7 is group
        // 3, and 5 or below is group 4.
        int rankGroup = rank_ > 8 ? 1 :
                rank_ > 7 ? 2 :
                        rank_ > 5 ? 3 :
                                4;
        return rankGroup;
    }

    //1: first phrase, 2: second phrase, 3: third phrase, 4: keep-going phrase
    protected int chooseKind(int rank_, int totalplayers_, int scorePercent_) {
        int msgstyle=3;

        if(rank_==1) {
            msgstyle = scorePercent_> 6 ? 1 : 2;
        }
        else if(rank_==2) {
            msgstyle= scorePercent_> 9 ? 2 : 3;
        }
        else {
            // Other ranks: above 9 gives 2, 7 to 9 gives 3, else 4; rank 3 with score 8 gives 3
            // unless 3 is also the total player count, which forces 4.
            msgstyle = scorePercent_> 9 ? 2 : scorePercent_>6 ? 3 : 4;

            //last place gets the keep-going message
            if(rank_==totalplayers_) {
                msgstyle= 4;
            }
        }
        return msgstyle;
    }

    //keep-going phrases
    protected int pickKeepPhrase() {
        int middleid;
        // Math.random() is below 1, so the product truncates to 0, 1 or 2 and each of the three
        // phrases can be picked.
        int messageIndex = (int) (Math.random() * 3);

        middleid = (messageIndex==0)? R.string.keep1 :
                (messageIndex==1)? R.string.keep2 :
                        R.string.keep3;
        return middleid;
    }

    //second phrases
    protected int pickSecondPhrase() {
        int middleid;
        int messageIndex = (int) (Math.random() * 3);

        middleid = (messageIndex==0)? R.string.second1 :
                (messageIndex==1)? R.string.second2 :
                        R.string.second3;
        return middleid;
    }

    //third phrases
    protected int pickThirdPhrase() {
        int middleid;
        int messageIndex = (int) (Math.random() * 3);

        middleid = (messageIndex==0)? R.string.third1 :
                (messageIndex==1)? R.string.third2 :
                        R.string.third3;
        return middleid;
    }

    //first phrases
    protected int pickFirstPhrase() {
        int middleid;
        // Unlike the other pickers this uses AppUtils.randomInt; any value other than 0 or 1 falls
        // through to first3.
        int messageIndex = AppUtils.randomInt(3);

        middleid = (messageIndex==0)? R.string.first1 :
                (messageIndex==1)? R.string.first2 :
                        R.string.first3;
        return middleid;
    }

    //get string resource eg "First!")
    protected int rankStringId(int rank_) {
        int result = 0;
        // Only ranks 1 to 6 have a rank word; any other rank leaves the result at 0.
        switch(rank_){
            case 1:
                result=R.string.first;
                break;
            case 2:
                result=R.string.second;
                break;
            case 3:
                result= R.string.third;
                break;
            case 4:
                result = R.string.fourth;
                break;
            case 5:
                result = R.string.fifth;
                break;
            case 6:
                result = R.string.sixth;
                break;
        }
        return result;
    }

    //ctor calls this function
    protected void buildBox(int rank_, int totalPlayers_, int scorePercent_) {
        //inflate shared layout XML file
        try{
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false so the parent's layout params apply without adding the view
            // yet; it is added only after its contents are filled in.
            box = (RelativeLayout)inflater.inflate(R.layout.rankbox, parent,false);

            //get the inner box
            innerBox=(LinearLayout)box.findViewById(R.id.innerbox);

            //set avatar picture
            setAvatarImage();

            // With one player or none, showSimpleMessage receives the score percent rather than
            // the rank.
            if(totalPlayers_<=1){
                showSimpleMessage(scorePercent_);
            } else {
                showMessage(rank_, totalPlayers_, scorePercent_);
            }

            parent.addView(box);
            animateIn();

            SoundManager.playRandomLaugh();
        } catch(Exception e){

        }
    }

    //show the player's avatar in the win box
    protected void setAvatarImage(){
        try{
            // Uses the saved player icon, not a value passed in, and the idle drawable name from
            // AvatarSprite, which falls back to index 0 when out of range.
            int avatarIndex = ServerConfig.getPlayerIcon(context);
            String resName = AvatarSprite.idleResourceName(avatarIndex);
            int resId = AppUtils.getResourceId((AppCompatActivity) context, "drawable", resName);
            ImageView avatarView = (ImageView)box.findViewById(R.id.avatar);
            avatarView.setImageResource(resId);
        } catch(Exception e){

        }
    }

    //unwind the rank box from it's parent
    protected void removeBox(){
        try{
            parent.removeView(box);
        } catch(Exception e){

        }
    }

    //spring the inner box into the horizontal center
    protected void animateIn(){
        try{
            //scale the width to the current density
            float scale=AppUtils.getDensity((Activity)context);
            // At density 3 the box is 780 px wide, so in a 1080 px parent targetX is (1080 - 780)
            // / 2 = 150.
            int targetWidth = (int)(baseWidth*scale);

            //get pixel coordinate
            int targetX = (parent.getWidth()-targetWidth)/2;
            SpringAnimation animx=new SpringAnimation(innerBox, DynamicAnimation.X);

            //do the animation
            SpringForce mSpring = new SpringForce();
            // A damping ratio of 0.2 is well under 1, so the spring overshoots and oscillates
            // around targetX before settling; the positive 500 start velocity pushes it toward
            // larger X first.
            mSpring.setDampingRatio(0.2F);
            mSpring.setStiffness(200.0F);
            mSpring.setFinalPosition(targetX);

            animx.setSpring(mSpring);
            animx.setStartVelocity(500.0F);
            animx.start();


        } catch(Exception e){

        }
    }
}
