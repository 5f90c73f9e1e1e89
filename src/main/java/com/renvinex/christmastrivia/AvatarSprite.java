package com.renvinex.christmastrivia;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Represents a single avatar on the trivia screen: handles spawning,
 * moving, jumping and exploding.
 */
class AvatarSprite{

    //CONSTANT DATA
    protected static int maxIndex = 5;

    //drawable names per avatar
    protected static final String[] avatarNames = ServerConfig.characterNames;

    //sprite frame height per avatar, unscaled
    protected final static int[] avatarHeights={108,90,90};

    //INSTANCE DATA
    //which avatar this is, see avatarNames
    protected int avatarIndex=0;

    //sprite width in px, scaled in computeSlotOffset
    protected int width=72;

    //final scaled sprite height in screen px
    protected int imageHeight=72;

    //height of a frame in the sprite sheet, scaled to px
    protected int frameHeight=108;

    //name label height in screen px
    protected int labelHeight=20;

    //label shown under the sprite: player name, etc
    protected String text="";

    //tag string given at construction
    protected String tag="";

    //current slot, -1 when unassigned
    protected int slot=-1;

    /**
     * Offset returned by the caller alongside the slot; -1 together with slot -1 means unassigned.
     */
    protected int slotOffset = -1;

    //result of the last answer, 0 when not counted as correct
    protected int lastResult=0;

    /**
     * Incremented once per recorded result above 0; getScorePercent divides it by 5.
     */
    protected int correctCount = 0;

    /**
     * Set false by explode and removeViews; updateIfMoved does nothing once it is false.
     */
    protected boolean active = true;

    //spawn location, where we come in from
    protected Point spawnPos;
    //target position we are moving to
    protected Point targetPos;

    /**
     * When true, animateTo reloads the walking drawable before moving and then clears the flag.
     */
    protected boolean needsImage = false;

    //CONTEXT
    //we get context from here
    protected Activity activity;
    //we add things to this FrameLayout
    protected FrameLayout container;

    //CHILDREN and animation
    //we add a name label textView to the container
    protected TextView nameLabel;
    //a sprite ImageView with an animation we apply
    protected ImageView sprite;
    //the special animation for jumps
    protected ImageView flyImage;
    //animation control
    protected AnimationDrawable animation;

    //home position of the sprite in px
    protected Point startPos;

    //build a sprite for an avatar index and spawn point
    public AvatarSprite(Activity context_,FrameLayout container_,int avIndex,int slot_,String tag_,String text_,boolean spawnRandom){
        // Every step below swallows its own failures, so a half-built sprite can result rather
        // than an exception.
        try{
            //unpack params
            activity = context_;
            container = container_;
            // Out-of-range indexes fall back to 0. maxIndex is 5 while avatarHeights holds only 3
            // entries; computeSlotOffset falls back to 108 when the index has no height.
            avatarIndex = (avIndex<0 || avIndex>maxIndex) ? 0 : avIndex;
            text = text_;
            tag = tag_;
            //setup layouts
            placeAtStart(slot_);
            if(spawnRandom){
                randomizeSpawn();
            } else {
                // Without a random spawn the sprite appears directly at its home position.
                spawnPos = startPos;
            }
            addLabel();
            addSprite();
            // The fly image is created here but only added to the container by flyBack.
            addFlyImage();

            if(spawnRandom){
                //animate the movement to the start position
                animateTo(startPos);
            } else {
                //we are at the start position, so just move label
                positionLabel();
            }

        } catch(Exception e){

        }
    }

    //resolve idle drawable name for an avatar index
    protected static String idleResourceName(int avatarIndex_){
        String res="santa_idle";
        try{
            // Unknown indexes map to the first avatar name rather than failing.
            if(avatarIndex_<0 || avatarIndex_>= avatarNames.length){
                avatarIndex_=0;
            }
            res=avatarNames[avatarIndex_] + "_idle";
        } catch (Exception e){

        }
        return res;
    }

    //scale the sizes to the screen and resolve slot number into an x offset
    protected int computeSlotOffset(int slot_){
        int result = 0;
        try{
            float scale = AppUtils.getDensity(activity);
            // Example: at density 2.0 the width is 144 px and the image height matches it, giving
            // a square sprite.
            width  = (int) (72.0F * scale);
            imageHeight = width;

            int spriteFrameHeight = 108;
            try {
                spriteFrameHeight = avatarHeights[avatarIndex];
            } catch (Exception ignore) { }

            frameHeight = (int) (spriteFrameHeight * scale);
            // This scales the field in place, so every extra call multiplies labelHeight again by
            // the density.
            labelHeight = (int) (labelHeight * scale);

            // The cast applies before the multiply, so density 1.5 gives a pad of 5, not 7.
            int pad = (int) scale * 5;
            // Odd slots step right and even slots step left, by one to three sprite widths less
            // the pad. Example at density 2: slot 3 gives (144-10)*2 = 268 px. Slot 0 and any
            // other value stay centered.
            switch(slot_){
                case 1:
                    result = width - pad;
                    break;
                case 2:
                    result = -(width - pad);
                    break;
                case 3:
                    result = (width - pad) * 2;
                    break;
                case 4:
                    result = (width - pad) * -2;
                    break;
                case 5:
                    result = (width - pad) * 3;
                    break;
                case 6:
                    result = (width - pad) * -3;
                    break;
            }
        } catch (Exception e){

        }
        return result;
    }

    //create the jump image, positioned so its bottom lines up with the sprite
    protected void addFlyImage(){
        try{
            flyImage=new ImageView(activity);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width,
                    frameHeight
            );

            flyImage.setLayoutParams(params);
            String itemname = ServerConfig.jumpAnimations[avatarIndex];
            int resid=AppUtils.getResourceId(activity,"drawable",itemname);

            // The frame is taller than the square sprite, so the image is raised by the difference
            // to keep both bottoms level. Example at density 2 with a 108 frame: 216-144 = 72 px.
            int nudgeY = frameHeight - imageHeight;

            flyImage.setBackgroundResource(resid);
            flyImage.setX(startPos.x);
            flyImage.setY(startPos.y-nudgeY);
        } catch (Exception e) { }
    }

    //assign the slot and its value
    protected void setSlot(int slot_,int offset_){
        // Slots outside 0..3 are ignored and leave the previous slot and offset unchanged.
        if(slot_>=0 && slot_<=3){
            slot=slot_;
            slotOffset = offset_;
        }
    }

    //walk avatar to a position, then show the label there
    protected void animateTo(Point pos_){
        try{

            targetPos = pos_;

            // The label stays hidden for the whole walk and is only shown again in onAnimationEnd.
            hideLabel();

            final ImageView cachedImage = sprite;
            if(needsImage){
                int resid = AppUtils.getResourceId(activity,"drawable",avatarNames[avatarIndex]);
                cachedImage.setBackgroundResource(resid);
                animation = (AnimationDrawable) cachedImage.getBackground();
                needsImage = false;
            }

            // The view is animated to the same point it reports from getX/getY, so positionLabel
            // reads the final position.
            cachedImage.animate().x(pos_.x).y(pos_.y)
                    .withLayer()
                    .setDuration(1680L)
                    .setListener(new Animator.AnimatorListener(){
                        public void onAnimationCancel(Animator animation) {

                        }
                        public void onAnimationEnd(Animator animation) {
                            positionLabel();
                        }
                        public void onAnimationRepeat(Animator animation) {}
                        public void onAnimationStart(Animator animation) {
                            // The frame animation is started only when the movement begins.
                            AvatarSprite.this.animation.start();
                            AvatarSprite.this.animation.setVisible(true, true);
                        }
                    })
                    .start();
        } catch (Exception e){

        }
    }

    protected void addLabel(){
        try{
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            nameLabel = (TextView)  inflater.inflate(R.layout.avatar, container,false);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, //width
                    labelHeight //height
            );

            nameLabel.setLayoutParams(params);
            nameLabel.setText(text);
            container.addView(nameLabel);
            hideLabel();
        }
        catch(Exception e){ }
    }

    //save the answer result and count correct
    protected void recordResult(int result_){
        // Results outside 0..3 are dropped; any value from 1 to 3 counts as one correct answer.
        if(result_>=0 && result_<=3){
            lastResult=result_;
            if(result_>0){
                correctCount++;
            }
        }
    }

    //begin motion to target
    protected void startMove(Point pos_){
        try{
            animateTo(pos_);
        } catch (Exception e){

        }
    }

    //create the sprite ImageView at the spawn point
    protected void addSprite(){
        try{
            sprite=new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width,
                    imageHeight
            );

            sprite.setLayoutParams(params);
            String itemname = avatarNames[avatarIndex];
            int resid=AppUtils.getResourceId(activity,"drawable",itemname);

            sprite.setBackgroundResource(resid);
            sprite.setX(spawnPos.x);
            sprite.setY(spawnPos.y);

            container.addView(sprite);
            // The background is cast to AnimationDrawable, so the named drawable must be a frame
            // animation, or the cast fails and is swallowed.
            animation = (AnimationDrawable) sprite.getBackground();
        } catch (Exception e) { }
    }

    //save the place the avatar animation starts from
    protected void placeAtStart(int slot_){
        try{
            // This local shadows the slotOffset field, so the field is not touched here.
            int slotOffset = computeSlotOffset(slot_);
            Point containerCenter = AppUtils.getViewLocation(container);
            // Centers the sprite on the container location and then shifts it by the slot offset.
            int startX=containerCenter.x - (width/2)+slotOffset;
            int startY=containerCenter.y - imageHeight/2;
            startPos = new Point(startX,startY);
        } catch (Exception e){

        }
    }

    //play explosion then remove the sprite
    protected void explode(){
        try{
            active=false;
            ImageView explode=new ImageView(activity);
            // The explosion is twice the sprite width and is shifted up and left by half a width,
            // so it stays centered on the sprite.
            int eleft=width/2;
            int etop=width/2;
            int ewidth=width*2;
            int eheight=width*2;

            eleft=(int)sprite.getX() - eleft;
            etop=(int)sprite.getY() - etop;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ewidth,
                    eheight
            );

            explode.setLayoutParams(params);

            int resid=AppUtils.getResourceId(activity,"drawable","explosion");
            explode.setBackgroundResource(resid);
            explode.setX(eleft);
            explode.setY(etop);
            container.removeView(nameLabel);
            container.addView(explode);

            final AnimationDrawable frames=(AnimationDrawable)explode.getBackground();

            // Moves to the point it already occupies; the property animation only serves as a
            // timer for the frame animation and the removal.
            explode.animate().x(eleft).y(etop)
                    .withLayer()
                    .setDuration(980L)
                    .setListener(new Animator.AnimatorListener(){

                        public void onAnimationCancel(Animator animation) {
                        }
                        public void onAnimationRepeat(Animator animation) {
                        }
                        public void onAnimationStart(Animator animation) {
                            frames.start();
                            frames.setVisible(true, true);
                        }

                        public void onAnimationEnd(Animator animation) {
                            container.removeView(explode);
                        }

                    })
                    .start();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    container.removeView(sprite);
                }
            };
            // The sprite is removed after 245 ms, partway into the 980 ms explosion, so the blast
            // covers it before it vanishes. The Handler uses the calling thread's looper.
            new Handler().postDelayed(runnable,245);
        } catch (Exception e){

        }
    }

    //remove label and sprite views from the container
    protected void removeViews(){
        try{
            active = false;
            container.removeView(nameLabel);
            container.removeView(sprite);
        } catch (Exception e){

        }
    }

    //is the avatar still in play
    protected boolean isActive(){
        return active;
    }

    //get assigned slot
    protected int getSlot(){
        return slot;
    }

    //get the avatar index used to pick the sprite art
    protected int getAvatarIndex(){
        return avatarIndex;
    }

    //return the current target position
    protected Point getTargetPos(){
        return targetPos;
    }

    //get ui label text
    protected String getText(){
        return text;
    }

    //get score as a percentage of 5 answers
    protected int getScorePercent(){
        return correctCount*100/5;
    }

    //return value of last result
    protected int getLastResult(){
        return lastResult;
    }

    //get the value stored with the slot
    protected int getSlotOffset(){
        return slotOffset;
    }

    //get the string tag assigned
    protected String getTag(){
        return tag;
    }

    //hide the label temporarily
    protected void hideLabel(){
        try{
            nameLabel.setVisibility(View.GONE);
        } catch (Exception e){

        }
    }

    //swap in the jump image, play it, then restore the sprite
    protected void flyBack(){
        try{
            // The sprite is swapped out for the fly image during the jump and put back in
            // onAnimationEnd unless explode or removeViews came first.
            container.removeView(sprite);
            container.addView(flyImage);
            final ImageView cachedImage = sprite;
            final ImageView cachedFlyImage = flyImage;
            final AnimationDrawable frames=(AnimationDrawable)cachedFlyImage.getBackground();

            int destX=(int)cachedFlyImage.getX();
            int destY=(int)cachedFlyImage.getY();
            int jumpDuration=1820;

            try{
                //jump length differs per avatar
                jumpDuration= ServerConfig.jumpDurations[avatarIndex];
            } catch(Exception e){

            }

            // The target is the current position, so the duration only sets how long the jump
            // frames play.
            cachedFlyImage.animate().x(destX).y(destY)
                    .withLayer()
                    .setDuration(jumpDuration)
                    .setListener(new Animator.AnimatorListener(){
                        public void onAnimationCancel(Animator animation) {}
                        public void onAnimationRepeat(Animator animation) {}

                        public void onAnimationStart(Animator animation) {
                            try{
                                frames.start();
                                frames.setVisible(true, true);
                            } catch(Exception e){}
                        }

                        public void onAnimationEnd(Animator animation) {
                            if (active) container.addView(cachedImage);
                            container.removeView(cachedFlyImage);
                        }
                    })
                    .start();

        } catch (Exception e){

        }
    }

    //pick a random spawn point past the right edge of the screen
    protected void randomizeSpawn(){
        try{

            Point center = AppUtils.getViewCenter(container);
            Point start = AppUtils.getViewLocation(container);

            int containerHeight=center.y-start.y;

            // Produces a value between -width and 0, so sx lands up to one sprite width past the
            // right screen edge.
            int left=(int)Math.round(((-width)*Math.random()));
            int sx=AppUtils.getScreenWidth(activity)-left;
            int sy=(int)(Math.random()*AppUtils.getScreenHeight(activity) - containerHeight);
            spawnPos = new Point(sx,sy);
        } catch(Exception e){

        }
    }

    //clear assigned slot and offset
    protected void resetSlot(){
        slot=-1;
        slotOffset=-1;
    }

    //walk back to the start position if moved, then clear the slot
    protected void updateIfMoved(){
        try{
            // A sprite that never moved has no targetPos and nothing to walk back from.
            boolean shouldAnimate=targetPos!=null && !(targetPos.x==startPos.x && targetPos.y==startPos.y);

            if(!this.isActive()){
                return;
            }

            if(shouldAnimate){
                animateTo(startPos);
            }

            resetSlot();
        } catch (Exception e){

        }
    }

    //to call after moving to reset the label position
    protected void positionLabel(){
        try{
            int nx=(int)sprite.getX();
            int ny=(int)sprite.getY();
            nameLabel.setX(nx);
            nameLabel.setY(ny+imageHeight);
            nameLabel.setVisibility(View.VISIBLE);
        } catch (Exception e){

        }
    }
}
