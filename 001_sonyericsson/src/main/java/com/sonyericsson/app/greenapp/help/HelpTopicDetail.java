/*
 * Shows one help topic at a time. onEnter takes the topic titles, descriptions and starting index
 * that HelpTopicList puts in the scene parameters. showTopic then loads the current title and text
 * into the inherited pager and moves the TopicProgressBar to the same index. The Next command
 * steps forward and is removed on the last topic, while Back pops the scene. drawContent stacks
 * the progress label, the bar and two separator lines above the paged description text.
 */
package com.sonyericsson.app.greenapp.help;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.ui.TextPager;

public class HelpTopicDetail extends TextPager implements CommandListener {

    /*
     * HELP TOPICS
     */
    private String[] topics;

    /*
     * HELP TOPIC DESCRIPTION
     */
    private String[] topicDescriptions;

    private Command nextCommand;

    private TopicProgressBar progressBar;

    private int topicIndex;

    public HelpTopicDetail() {
        super(null, null);
        persistent = false;
        setCommandBarVisible(true);
        nextCommand = new Command(TextResources.getText("JAVA_APP_GREEN_NEXT"), Command.OK, 0);

        setCommandListener(this);

        progressBar = new TopicProgressBar(this,
                TextResources.getText("JAVA_APP_GREEN_LEARNING_PROGRESS") + ":", 0, 0);
    }

    /**
     * With null parameters the topics, descriptions and index from the previous entry are reused,
     * so the first entry must supply them. Setting the bar's range to 0 through length - 1 makes
     * its value equal to the topic index.
     */
    public final void onEnter(Hashtable hashtable) {
        super.onEnter(hashtable);
        if (hashtable != null) {
            topicIndex = (
                    (Integer) hashtable
                            .get("com.sonyericsson.app.greenapp.help.HelpList.TOPIC_INDEX_SELECTED")
                    ).intValue();

            topics = (String[]) hashtable.get("com.sonyericsson.app.greenapp.help.HelpList.TOPICS");

            topicDescriptions = (String[]) hashtable
                    .get("com.sonyericsson.app.greenapp.help.HelpList.TOPIC_DESCRIPTIONS");
            progressBar.setRange(0, topics.length - 1);
        }
        progressBar.updateMetrics();
        // The pager's text area loses the label row, the bar height and 52 more pixels, so the
        // description fits below the progress block that drawContent paints above it.
        areaHeight -= progressBar.getPreferredHeight();
        areaHeight -= progressBar.getContentHeight();
        areaHeight -= 52;
        showTopic();

    }

    /**
     * Next stays only while a later topic exists. With six topics, index 5 gives 5 + 1 == 6 and
     * the command is removed. The hasCommand checks stop it from being added or removed twice.
     */
    private void showTopic() {
        progressBar.setValue(topicIndex);
        setTitle(topics[topicIndex]);
        setText(topicDescriptions[topicIndex]);
        if (topicIndex + 1 == topics.length) {
            if (hasCommand(nextCommand)) {
                removeCommand(nextCommand);
            }
        } else if (!hasCommand(nextCommand)) {
            addCommand(nextCommand);
        }
    }

    public void commandAction(Command c, Displayable arg1) {
        if (c == BACK_COMMAND) {
            canvas.popScene(null);
        } else if (c == nextCommand) {
            // Keeps the index inside the arrays even if Next arrives while the last topic is
            // showing.
            if (topicIndex + 1 < topics.length) {
                topicIndex++;
                showTopic();
            }
        }
    }

    /**
     * From the top: label row, separator line, 2 px gap, bar, 2 px gap, separator line, 2 px gap,
     * then the description 4 px lower and 12 px narrower than the area.
     */
    protected final void drawContent(Graphics g, int x, int y, int w, int h) {
        /*
         * PROGRESS LABEL
         */
        progressBar.drawLabel(g, x, y, progressBar.getContentWidth(),
                progressBar.getPreferredHeight());
        y += progressBar.getPreferredHeight();

        g.setColor(progressBar.getBorderColor());
        g.drawLine(x, y, x + w, y);
        y += 2;

        /*
         * PROGRESS BAR
         */
        progressBar.drawFocus(g, x, y, progressBar.getContentWidth(), progressBar.getContentHeight());
        progressBar.drawContent(g, x, y, progressBar.getContentWidth(), progressBar.getContentHeight());
        y += progressBar.getContentHeight();
        y += 2;

        g.setColor(progressBar.getBorderColor());
        g.drawLine(x, y, x + w, y);
        y += 2;

        /*
         * TEXT DESCRIPTION
         */
        super.drawContent(g, x, y + 4, w - 12, h);
    }
}
