/*
 * Lets the player set a display name and see their chosen avatar highlighted, reading and writing
 * both through shared preferences. The constructor resolves two theme colors, then populate builds
 * the window from the ct_profile layout and fills it with the saved name and icon. selectAvatar
 * moves the highlight between avatar views and stores the new choice at once, while the name is
 * stored only when the dialog is cancelled, through saveName.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Popup window that shows the player avatar and preferred name.
 */
class ProfileDialog  extends Dialog {

    //index of the highlighted avatar
    int selectedAvatar=0;

    /**
     * Background for the highlighted avatar view; primaryColorLight is the background an avatar
     * gets back when it is deselected.
     */
    int primaryColor;
    int primaryColorLight;

    protected Context context;
    public ProfileDialog(Context context_){
        super(context_);
        try{

            context=context_;
            Activity activity=(Activity)context;
            primaryColor = ThemeUtils.resolveThemeAttr(activity,R.attr.myprimecolor);
            primaryColorLight = ThemeUtils.resolveThemeAttr(activity,R.attr.myprimecolorlight);

            populate();

            // The typed name is saved only when the dialog is cancelled; nothing else in this
            // class calls saveName.
            this.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    saveName();
                }
            });
        } catch (Exception e){

        }
    }

    //get view id for given avatar number
    protected int viewIdForAvatar(int avatarNum_){
        // Avatar numbers 0 to 2 map to their image views; any other number gives 0.
        return avatarNum_==0 ? R.id.ct_av0:
                avatarNum_==1 ? R.id.ct_av1:
                        avatarNum_==2 ? R.id.ct_av2:
                                0;
    }

    //when dialog is cancelled save the entered name
    protected void saveName(){
        try{
            Activity activity = (Activity)context;
            int fieldid = AppUtils.getResourceId(activity,"id","ct_namefield");
            EditText playername = (EditText) this.findViewById(fieldid);
            String name=playername.getText().toString().trim();
            // Names are stored only at 3 to 15 characters after trimming: "  Al " trims to "Al",
            // length 2, so the saved name stays as it was.
            if(name != null && name.length()>=3 && name.length()<=15){
                AppUtils.setPref(context,"playername",name);
            }
        } catch (Exception e){

        }
    }

    //fill the dialog with saved name, selected avatar, etc
    protected void populate(){
        try{
            Activity activity = (Activity)context;
            //no title bar
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(AppUtils.getResourceId(activity,"layout","ct_profile"));
            String name = AppUtils.getPref(context,"playername");
            int initialAvatar = ServerConfig.getPlayerIcon(context);
            int selectedId = viewIdForAvatar(initialAvatar);

            //load the users name if it exists
            if(name != null){
                int fieldid = AppUtils.getResourceId(activity,"id","ct_namefield");
                EditText playername = (EditText) findViewById(fieldid);
                playername.setText(name);
            }
            selectedAvatar = initialAvatar;
            ImageView selectedAvatarView=(ImageView)findViewById(selectedId);
            selectedAvatarView.setBackgroundColor(primaryColor);
        } catch(Exception e){

        }
    }

    //highlight selected avatar, save it to prefs, etc
    protected void selectAvatar(int avatarNum){
        try{
            String avatarStr=String.valueOf(avatarNum);
            SoundManager.playTick();
            AppUtils.setPref(context,"playericon",avatarStr);
            //unselect old avatar
            ImageView oldView=(ImageView)findViewById(viewIdForAvatar(selectedAvatar));
            // The old highlight is cleared before the new one is set, and selectedAvatar is
            // updated only afterwards, so picking the already selected avatar still ends
            // highlighted.
            oldView.setBackgroundColor(primaryColorLight);
            //select new avatar
            ImageView newView=(ImageView)findViewById(viewIdForAvatar(avatarNum));
            newView.setBackgroundColor(primaryColor);
            selectedAvatar = avatarNum;
        } catch(Exception e){

        }
    }

}
