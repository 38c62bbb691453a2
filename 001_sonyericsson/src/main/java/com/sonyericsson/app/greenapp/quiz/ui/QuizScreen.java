/*
 * A form that shows one quiz: its title in a scrolling text box and its options in a CheckItem
 * list, with a quiz icon drawn in the header stripe. onEnter takes the quiz and a last-activity
 * flag from the scene data, fills the fields, plays a sound and moves focus to the options. The
 * Answer command appears only after the first change to the options. Pressing it scores the first
 * checked option through SessionManager and checks the stored results of the session day's
 * quizzes. It then shows a bonus, correct or wrong-answer dialog that leads to state 2, or to 27
 * after the action list. Back pushes scene 2 with a back flag.
 */
package com.sonyericsson.app.greenapp.quiz.ui;

import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.action.SessionManager;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.greenapp.e.c.Quiz;
import com.sonyericsson.app.greenapp.screens2.GreenAppTheme;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.ImageCache;
import com.sonyericsson.i18n.TextResources;
import com.sonyericsson.jme.sound.SoundPlayer;
import com.sonyericsson.jme.ui.CheckList;
import com.sonyericsson.jme.ui.ItemForm;
import com.sonyericsson.jme.ui.ItemListener;
import com.sonyericsson.jme.ui.ScrollingTextBox;
import com.sonyericsson.jme.ui.Widget;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public class QuizScreen extends ItemForm implements ItemListener, CommandListener {

    /** The Quiz containing the Question **/
    private Quiz currentQuiz;
    
    private ScrollingTextBox questionField;

    /** The Item to hold possible answers **/
    private CheckList answerList;

    /** Command to Send answer **/
    private Command answerCommand;

    /** Quiz Icon **/
    private Image quizIcon;

    /** Hold a flag indicating whether we came from the action list */
    private boolean lastActivity;

    /** Whether the answer command has been added */
    private boolean answered = false;

    public QuizScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_QUIZ"));
        this.setCommandBarVisible(true);

        persistent = false;
        
        // The label gets a trailing colon. The text itself is set per quiz in showQuiz.
        questionField = new ScrollingTextBox(TextResources.getText("JAVA_APP_GREEN_QUESTION") + ":", 
                null, 1000, 0, 7);
        questionField.setLocked(true);
        final int[] rgb = GreenAppTheme.getPrimaryColor();
        questionField.setFocusColor(rgb[0], rgb[1], rgb[2]);

        answerList = new CheckItem(this, TextResources.getText("JAVA_APP_GREEN_ANSWERS") + ":", 2);

        addItem(questionField);
        addItem(answerList);

        // The command is created here but added only in onItemChanged, so no answer can be sent
        // before an option has been touched.
        answerCommand = new Command(TextResources.getText("JAVA_APP_GREEN_ANSWER"), Command.OK, 0);
        setCommandListener(this);

        quizIcon = ImageCache.getImage("/images/quiz.png");
        this.setItemListener(this);
    }

    /**
     * @see com.sonyericsson.jme.ui.ItemForm#onEnter(java.util.Hashtable)
     */
    @Override
    public final void onEnter(final Hashtable data) {
        // When data is non-null, it must hold a Quiz under the selection key and a Boolean under
        // the last-activity key. A missing Boolean makes booleanValue throw a
        // NullPointerException.
        super.onEnter(data);
        if (data != null) {
            currentQuiz = (Quiz) data.get("com.sonyerisson.app.greenapp.quiz.ui.QuizList.QUIZ_SELECTED");
            lastActivity = ((Boolean) data.get("com.sonyerisson.app.greenapp.action.ui.ActionList.LAST_ACTIVITY")).booleanValue();
            this.showQuiz(currentQuiz);
            
            // Play sound
            playSound("contentNew.mp3");
        }
        // Focus moves to the answers on every entry, including entries with null data that keep
        // the previous quiz.
        this.setFocus(answerList);

        // Remove the icon's height from the area in which the items in the form are drawn.
        visibleHeight = visibleHeight - quizIcon.getHeight();
    }

    /**
     * Shows the question and its answers.
     */
    private void showQuiz(final Quiz quiz) {
        // The list is cleared first so that options from an earlier quiz do not remain. Options
        // are appended in array order, so a checked index equals the option index that checkAnswer
        // receives.
        questionField.setText(quiz.getTitle());
        answerList.clear();
        final String[] answers = quiz.getOptions();
        for (int j = 0; j < answers.length; j++) {
            answerList.append(answers[j], null);
        }
    }

    /**
     * @see javax.microedition.lcdui.CommandListener
     */
    public void commandAction(final Command command, final Displayable displayable) {

        if (command == answerCommand) {

            final Hashtable param = new Hashtable(2);
            final SessionManager controller = SessionManager.getInstance();
            final int sessionDay = controller.getSessionDay();

            boolean correctBonus = false;
            final SettingsStore settingsStore = SettingsStore.getInstance();
            // Only the first checked index is scored. With nothing checked, -1 is passed.
            final int[] selection = answerList.getCheckedIndexes();

            try {
                final int reward = SessionManager.checkAnswer(currentQuiz,
                                selection.length > 0 ? selection[0] : -1);
                // Any result other than WRONG_ANSWER counts as a correct answer.
                if (reward != SessionManager.WRONG_ANSWER) {
                    correctBonus = true;
                }

                ServiceRegistry.getInstance();
                // The loop stops at the first quiz not yet stored. Example: [stored correct,
                // stored wrong, not stored] gives hasWrong true and hasUnstored true. The bonus
                // needs both flags false, meaning every quiz of the day is stored and correct.
                final Quiz[] quizArray = ServiceRegistry.getQuizDao().findByLevel(sessionDay);
                boolean hasUnstored = false;
                boolean hasWrong = false;

                for (int i = 0; i < quizArray.length; i++) {
                    if (!quizArray[i].stored) {
                        hasUnstored = true;
                        break;
                    } else if (!quizArray[i].correct) {
                        hasWrong = true;
                    }
                }
                // The default next state is 2; it becomes 27 when the screen was reached with
                // LAST_ACTIVITY true.
                int nextState = 2;

                if (lastActivity) {
                    // param only reaches the dialog in the correct-answer branches. The wrong
                    // branch builds its own wrongParam, so this title shows only with a correct
                    // answer.
                    param.put("com.sonyericsson.app.greenapp.action.ActionNewScore.TITLE", TextResources
                            .getText("JAVA_APP_GREEN_CORRECT_ANSWER"));
                    nextState = 27;
                }

                if (correctBonus) {
                    if (!hasUnstored && !hasWrong) {
                        // A full correct day awards the bonus and stores the bonus flag as TRUE.
                        // Any other correct answer stores FALSE.
                        SessionManager.awardBonus();
                        settingsStore.setBoolean("com.sonyericsson.app.greenapp.action.model.ActionControl.USER_HAS_BONUS_SCORE", Boolean.TRUE);
                        playSound("correctQuizSound.mp3");
                        param.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(128));
                        showTimedDialog(5, 4,
                                TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), TextResources
                                        .getText("JAVA_APP_GREEN_ALL_QUIZZES_CORRECT"), -1, nextState,
                                param);
                    } else {
                        settingsStore.setBoolean("com.sonyericsson.app.greenapp.action.model.ActionControl.USER_HAS_BONUS_SCORE", Boolean.FALSE);
                        playSound("correctQuizSound.mp3");
                        param.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(128));
                        showTimedDialog(5, 4,
                                TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), TextResources
                                        .getText("JAVA_APP_GREEN_CORRECT_ANSWER"), -1, nextState,
                                param);
                    }
                    // Only correct answers save the settings. If the save throws, the catch below
                    // reports it.
                    settingsStore.save();

                } else {
                    // Wrong Answer
                    final Hashtable wrongParam = new Hashtable(1);
                    wrongParam.put("com.sonyericsson.app.greenapp.ui.GreenAppDialog.PET_FACE", new Integer(160));
                    playSound("wrongQuizSound.mp3");
                    // The wrong-answer text shows the option at index currentQuiz.answerIndex.
                    showTimedDialog(5, 32, TextResources
                            .getText("JAVA_APP_GREEN_APP_TITLE"), TextResources.getFormattedText(
                            "JAVA_APP_GREEN_WRONG_ANSWER", new Object[] { currentQuiz.getOptions()[currentQuiz.answerIndex] }),
                            -1, nextState, wrongParam);
                }

            } catch (final Exception e) {
                // Any exception in the block shows its message in a dialog whose next state is 6,
                // instead of a quiz result.
                showTimedDialog(5, 16, TextResources
                        .getText("JAVA_APP_GREEN_APP_TITLE"), e.getMessage(), -1, 6, null);
            }

        } else if (command == BACK_COMMAND) {
            // Back command
            final Hashtable result = new Hashtable();
            // Back returns to scene 2 and tells it, through this flag, that the user came back
            // from here.
            result.put("com.sonyericsson.app.greenapp.util.GreenAppConstants.BACK_FROM_TODAYS", Boolean.TRUE);
            canvas.pushScene(2, result, true);

        }
    }

    /**
     * Plays sound once (loop = false)
     * 
     * @param name
     */
    private static void playSound(final String name) {

        // Only MediaException is caught and printed, so a missing or unplayable sound does not
        // stop the caller. Other exceptions still propagate.
        try {

            // Play it once
            final SoundPlayer sound_player = SoundPlayer.getInstance();
            sound_player.play(name, false);

        } catch (final MediaException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @see com.sonyericsson.jme.ui.ItemForm#drawStripes(javax.microedition.lcdui.Graphics, int, int,
     *      int, int)
     */
    protected final void drawStripes(Graphics g, int x, int y, int width, int height) {
        super.drawStripes(g, x, y, width, height);
        // The icon is placed by alignOffset within width - 2 and drawn 2 px below contentTop. That
        // is the band onEnter removes from visibleHeight.
        int xpos = x + GraphicsUtils.alignOffset(quizIcon.getWidth(), width - 2, true, 4);
        int ypos = y + contentTop + 2;
        g.drawImage(quizIcon, xpos, ypos, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @see com.sonyericsson.jme.ui.ItemForm#drawContent(javax.microedition.lcdui.Graphics, int, int,
     *      int, int)
     */
    protected final void drawContent(Graphics g, int x, int y, int width, int height) {
        // The items are laid out 6 pixels narrower than the area passed in.
        super.drawContent(g, x, y, width - 6, height);
    }

    /**
     * On item changed
     */
    public final void onItemChanged(Widget widget) {
        // The answered flag keeps a second change from adding the command again.
        if (widget == answerList && !answered) {
            // Make sure to show the answer button only once
            answered = true;
            addCommand(answerCommand);
        }
    }
}
