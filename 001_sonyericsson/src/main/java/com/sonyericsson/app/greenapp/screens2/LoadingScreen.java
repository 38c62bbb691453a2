/*
 * Progress screen that, once entered, imports the app's content on a background thread and shows
 * each stage through setProgress. onEnter reads an optional workflow Enumeration from its
 * parameters and starts the thread. run loads the action, quiz, gift and character stores in that
 * order, then sets and saves the content-loaded flag and advances the workflow by one element. Any
 * exception along the way undoes all four stores and shows a timed dialog with the exception's
 * message.
 */
package com.sonyericsson.app.greenapp.screens2;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.app.settings.SettingsStore;
import com.sonyericsson.app.greenapp.action.db.ActionDao;
import com.sonyericsson.app.greenapp.storage.CharacterStore;
import com.sonyericsson.app.greenapp.dao.GiftDao;
import com.sonyericsson.app.greenapp.manager.ServiceRegistry;
import com.sonyericsson.app.greenapp.exception.AppException;
import com.sonyericsson.app.greenapp.e.dao.QuizDao;
import com.sonyericsson.app.greenapp.util.RecordStoreLoader;
import com.sonyericsson.jme.ui.IndicatorItem;
import com.sonyericsson.i18n.GraphicsUtils;
import com.sonyericsson.i18n.TextResources;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends IndicatorItem implements Runnable {

    private Enumeration workflow;
    private String loadingText;

    public LoadingScreen() {
        super(TextResources.getText("JAVA_APP_GREEN_APP_TITLE"),
              1, 100);

        persistent = false;

        loadingText = TextResources.getText("JAVA_APP_GREEN_LOADING_CONTENT");
        font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
    }

    public final void onEnter(Hashtable params) {
        super.onEnter(params);

        if (params != null) {
            // If params is null or has no entry under this key, workflow stays null and run skips
            // its last step.
            workflow = (Enumeration) params.get("com.sonyerisson.app.greenapp.midlet.GreenAppMIDlet.PARAM_MIDLET_STATE_WORKFLOW");
        }

        Thread thread = new Thread(this, "Content Loader");
        thread.start();
    }

    public void run() {
        try {
            Thread.sleep(50);
        } catch(InterruptedException e){}
    	
        busy = false;

        // The registry instance is fetched before the static getters below. Each store reference
        // is read once and used both for loading and for rollback.
        ServiceRegistry.getInstance();
        ActionDao actionDao = ServiceRegistry.getActionDao();
        QuizDao quizDao = ServiceRegistry.getQuizDao();
        GiftDao giftDao = ServiceRegistry.getGiftDao();
        CharacterStore characterStore = ServiceRegistry.getCharacterStore();
        
        try {
            // Progress is set to 20, 45, 65, 85 and 100 before each stage, and each call also
            // pauses about 50 ms.
            setProgress(20);
            actionDao.importContent();

            setProgress(45);
            quizDao.openStore();
      
            setProgress(65);
            giftDao.createStore();
            
            setProgress(85);
            characterStore.importContent();
            
            setProgress(100);
            // Updating the content loading flag to true.
            SettingsStore settings = SettingsStore.getInstance();
            settings.setBoolean("com.sonyericsson.app.greenapp.util.ContentLoader.CONTENT_LOADED", Boolean.TRUE);
			try {
				settings.save();
			} catch (StorageException e) {
				// This is thrown inside the try, so the catch below treats it like a failed import
				// and rolls everything back.
				throw new IllegalStateException("Error to save the CONTENT_LOADED flag.");
			}
            // The workflow only advances after the flag has been saved.
            if(workflow != null && workflow.hasMoreElements()) {
                workflow.nextElement();
            }
        }
        catch (Exception ex) {
            // undo the partial import
            try {actionDao.exportContent();} catch (AppException ex2) {}
            // Each undo step has its own catch, so one failing step does not skip the others.
            try {quizDao.deleteStore();} catch (AppException ex2) {}
            try {giftDao.deleteStore();} catch  (AppException ex2) {}
            try {new RecordStoreLoader("green_app_db_CHARACTER", "/content/character_content.bin").deleteRecords();} catch  (AppException ex2) {}
            
            showTimedDialog(5, 32,
                    TextResources.getText("JAVA_APP_GREEN_APP_TITLE"), ex.getMessage(), -1, -1, null);
        } finally {  
            // busy ends up true after both success and failure.
            System.gc();
            busy = true;
        }
    }

    public final void setProgress(int value) {
        super.setProgress(value);

        // busy stays true for about 50 ms around each update and is false again on return, which
        // is the state run set before its first update.
        busy = true;
        try {
            Thread.sleep(50);
        } catch(InterruptedException e){}
        busy = false;
    }

    protected final void drawContent(Graphics g, int x, int y, int width, int height) {
        super.drawContent(g, x, y, width, height);

        // The loading text is drawn over what the base item painted, in the bold font set in the
        // constructor.
        GraphicsUtils.drawWrappedText(g, x, y, width, height, loadingText, font, Graphics.VCENTER | Graphics.TOP, textColor, true);
    }
}
