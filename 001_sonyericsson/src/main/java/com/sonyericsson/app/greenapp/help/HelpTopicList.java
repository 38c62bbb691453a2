/*
 * Builds the help menu from two parallel arrays, localized topic titles and their descriptions,
 * that share one index. Each title becomes a list row with the same scaled icon. The View command
 * pushes scene 22 with the selected index and both arrays, under the keys that
 * HelpTopicDetail.onEnter reads. Back pops the scene.
 */
package com.sonyericsson.app.greenapp.help;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.SelectableList;

public class HelpTopicList extends SelectableList implements CommandListener {

    /*
     * HELP TOPICS
     */
    private String topics[] = new String[] {

            // Today's Session
            TextResources.getText("JAVA_APP_GREEN_TODAYS_SESSION"),
            // Today's Action
            TextResources.getText("JAVA_APP_GREEN_ACTION"),
            //Quiz
            TextResources.getText("JAVA_APP_GREEN_QUIZ"),
            //Gift
            TextResources.getText("JAVA_APP_GREEN_GIFT"),
            //Check Pet
            TextResources.getText("JAVA_APP_GREEN_CHECK_YOUR_PET"),
            //Share
            TextResources.getText("JAVA_APP_GREEN_SHARE")};

    /*
     * HELP TOPIC DESCRIPTION
     */
    private String topicDescriptions[] = new String[] {

            TextResources.getText("JAVA_APP_GREEN_HELP_TODAYS_SESSION"),
            TextResources.getText("JAVA_APP_GREEN_HELP_ACTION"),
            TextResources.getText("JAVA_APP_GREEN_HELP_QUIZ"),
            TextResources.getText("JAVA_APP_GREEN_HELP_GIFT"),
            TextResources.getText("JAVA_APP_GREEN_HELP_CHECK_YOUR_PET"),
            TextResources.getText("JAVA_APP_GREEN_HELP_SHARE")};



    /**
     * View is the only command added here; BACK_COMMAND is inherited and is handled in
     * commandAction.
     */
    private Command viewCommand;


    public HelpTopicList() {

        super(TextResources.getText("JAVA_APP_GREEN_HELP"), 1);
        persistent = false;
        setCommandBarVisible(true);
        viewCommand = new Command(TextResources.getText("JAVA_APP_GREEN_VIEW"), Command.OK, 0);
        addCommand(viewCommand);
        setCommandListener(this);
        buildMenu();
    }

    /**
     * Every topic row gets a fixed height of 30 pixels.
     */
    protected final int getRowHeight() {
        return 30;
    }

    /**
     * Build the menu
     */
    private void buildMenu() {

        // The icon is scaled once to a square of the base row height and shared by every row.
        int s = getRowHeightBase();

        Image icon = GraphicsUtils.scaleImage(ImageCache.getImage("/images/iconHelpTopic.png"), s,
                s, true);
        for (int i = 0; i < topics.length; i++) {
            this.addItem(topics[i], icon);

        }
    }

    public void commandAction(Command c, Displayable arg1) {
        if (c == viewCommand) {
            // Capacity 3 matches the three entries. The index is boxed as an Integer because
            // Hashtable stores objects, and the detail screen unboxes it with intValue.
            Hashtable hashtable = new Hashtable(3);
            hashtable.put("com.sonyericsson.app.greenapp.help.HelpList.TOPIC_INDEX_SELECTED",
                    new Integer(getSelectedIndex()));
            hashtable.put("com.sonyericsson.app.greenapp.help.HelpList.TOPICS", topics);
            hashtable.put("com.sonyericsson.app.greenapp.help.HelpList.TOPIC_DESCRIPTIONS",
                    topicDescriptions);

            // Both array references go into the table, so the detail screen gets the same strings
            // in the same order as the rows.
            canvas.pushScene(22, hashtable, true);
        } else if (c == BACK_COMMAND) {
            canvas.popScene(null);
        }
    }
}
